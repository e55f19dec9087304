/*
 * Polls the 808 Kafka topic on a pooled thread, parses each record into a T808Message with its
 * Original payload, records the target platform in SystemCache and pushes the message onto
 * T808ForwardQueue. The loop runs only while SYSTEMP_GET_KAFKA_FLAGE is 2, a value this thread
 * sets itself, and any path that sets it to 0 ends the run. After each poll it stamps
 * SYSTEMP_GET_KAFKA_LAST_TIME, which ScheduledTask reads to decide when to launch the next
 * consumer.
 */
package com.zw.eurekaclient.thread;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t808.original.Original;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.MyKafkaConfig;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.queue.T808ForwardQueue;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过线程获取kafka数据
 */
public class ConsumerThread implements Runnable {
    private KafkaConsumer<String, String> kafkaConsumer;
    private Logger logger = LoggerFactory.getLogger(ConsumerThread.class);
    private MyKafkaConfig myKafkaConfig;
    private T808ForwardQueue t808ForwardQueue = null;
    private SystemCache systemCache;
    private String threadName;

    public ConsumerThread(MyKafkaConfig myKafkaConfig, T808ForwardQueue t808ForwardQueue, SystemCache systemCache, String threadName) {
        this.t808ForwardQueue = t808ForwardQueue;
        this.systemCache = systemCache;
        this.myKafkaConfig = myKafkaConfig;
        this.threadName = threadName;
    }

    @Override
    @SneakyThrows
    public void run() {
        try {
            Properties properties = myKafkaConfig.buildKafkaProperty();
            kafkaConsumer = new KafkaConsumer<String, String>(properties);
            kafkaConsumer.subscribe(Arrays.asList(myKafkaConfig.getTopic808()));
            int count = 0;
            // Moves the flag from 1, which ScheduledTask set before launching, to 2 so the
            // scheduler stops launching further consumers.
            T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE = 2;
            logger.info("=============({}) get kafka messsage start===================",threadName);
            while (T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE == 2) {
                try {
                    // Offsets are committed right after the poll and before the records are
                    // handled, so a record whose parsing throws below is not fetched again.
                    ConsumerRecords<String, String> consumerRecords = kafkaConsumer.poll(100);
                    kafkaConsumer.commitSync();
                    T808ForwardQueue.SYSTEMP_GET_KAFKA_LAST_TIME = DateTimeUtil.getNowSecondTimestamp();
                    // count totals empty polls over this thread's life and a non-empty poll does
                    // not clear it. After ten empty polls with two-second sleeps, the eleventh
                    // sets the flag to 0 and the loop exits.
                    if (consumerRecords.count() < 1) {
                        count++;
                        if (count > 10) {
                            T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE = 0;
                        } else {
                            TimeUnit.SECONDS.sleep(2);
                        }
                        continue;
                    }
                    for (ConsumerRecord<String, String> item : consumerRecords) {
                        try {
                            // Blank values and the literal text null are skipped without parsing.
                            if (StringUtils.isEmpty(item.value()) || "null".equals(item.value())) {
                                logger.debug("接收消息异常，不处理");
                            } else {
                                T808Message message = JSON.parseObject(item.value(), T808Message.class);
                                // data is serialised back to JSON and parsed again to turn it into
                                // a typed Original.
                                Original original = JSON.parseObject(JSON.toJSONString(message.getData()), Original.class);
                                StringBuffer log = new StringBuffer();
                                log.append(message.getDesc().getMonitorName()).append("|").append(message.getDesc().getMonitorId());
                                log.append("|").append(message.getDesc().getSysTime());
                                log.append("->").append(original.getThird().getDescription()).append("|");
                                log.append(original.getThird().getId()).append("|").append(original.getThird().getPlatformIp());
                                log.append(":").append(original.getThird().getPlatformPort());
                                logger.info("接收kafka-转发消息:{}|{}", log, CoderUtil.getHexBytes(original.getOriginal()));
                                // Stores the payload's target platform in SystemCache before the
                                // message is queued for sending.
                                systemCache.putPlatformInfo(original.getThird());
                                message.setOriginal(original);
                                t808ForwardQueue.sendMsg(message);
                            }

                        } catch (Exception e) {
                            logger.error("get kafka forward message error:{}", e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    // Any failure outside a single record, such as a poll or commit error, stops
                    // this consumer; the scheduler may start a new one later.
                    logger.error("get kafka  message error:{}", e.getMessage(), e);
                    T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE = 0;
                } finally {
                    // Runs after every poll, empty or not. While the queue stays full this can
                    // block about 10.7 seconds, and a true result ends the run.
                    if (checkStopGetMessage()) {
                        T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE = 0;
                    }
                }
            }
        } finally {
            // Resets the flag on every exit, including a failure while building or subscribing the
            // consumer, so the scheduler can launch again.
            T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE = 0;
            if (kafkaConsumer != null) {
                kafkaConsumer.close();
            }
            logger.info("=============({}) get kafka messsage end===================",threadName);
        }
    }

    /**
     * Rechecks the queue up to four times while it stays over its limit, sleeping 200 ms, 500 ms,
     * 5 s and 5 s after each failed check. It returns false as soon as a check passes, and true
     * after the fourth sleep without checking again.
     */
    private boolean checkStopGetMessage() throws InterruptedException {
        int stopStatus = 0;
        while (stopStatus <= 3) {
            boolean overSize = t808ForwardQueue.checkQueueOverSize();
            if (!overSize) {
                return false;
            }
            switch (stopStatus++) {
                case 0:
                    TimeUnit.MILLISECONDS.sleep(200);
                    break;
                case 1:
                    TimeUnit.MILLISECONDS.sleep(500);
                    break;
                default:
                    TimeUnit.SECONDS.sleep(5);
                    break;
            }
        }
        return true;
    }

}
