/*
 * Collects Kafka consumer settings from the kafka.* properties and builds the Properties a
 * consumer is created with; topic808 is exposed on its own for subscribing.
 */
package com.zw.eurekaclient.component;

import java.util.Properties;

import lombok.Getter;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * kafka 消费配置
 */
@Component
public class MyKafkaConfig {

    @Value("${kafka.servers}")
    private String servers;

    @Value("${kafka.group}")
    private String group;

    @Value("${kafka.offsetReset}")
    private String offsetReset;

    @Getter
    @Value("${kafka.topic808}")
    private String topic808;

    /**
     * 关闭自动提交，由消费线程提交
     */
    public Properties buildKafkaProperty() {
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, group);
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, offsetReset);
        // With auto commit off, offsets move only when the consumer commits them, so uncommitted
        // records are read again after a restart or rebalance.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        // Keys and values are read as plain strings, so each record value arrives as JSON text to
        // be parsed.
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        return properties;
    }
}
