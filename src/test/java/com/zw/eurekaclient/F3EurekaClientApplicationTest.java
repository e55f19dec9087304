/*
 * Boots the whole application on a random port with a fresh Kafka topic and consumer group each
 * run, then checks from outside that the service shows up in the Eureka registry with its consumer
 * flag at 2. It also checks that records published to the topic end up as cached platforms and
 * queued messages. Output is captured so the log can be searched for consumer errors.
 */
package com.zw.eurekaclient;

import com.zw.eurekaclient.component.MyKafkaConfig;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.queue.T808ForwardQueue;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import static com.zw.eurekaclient.Await.await;
import static org.junit.Assert.assertFalse;

/**
 * Runs against the services that stubs/start.sh starts: Kafka (on a topic of its own), Redis and
 * Eureka.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"kafka.topic808=test-${random.uuid}", "kafka.group=test-${random.uuid}"})
public class F3EurekaClientApplicationTest {
    @Rule
    public OutputCapture output = new OutputCapture();
    @LocalServerPort
    private int port;
    @Autowired
    private MyKafkaConfig myKafkaConfig;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private T808ForwardQueue t808ForwardQueue;

    // Asks the Eureka REST endpoint for F3-FORWARD-T808 and counts it registered once the reply
    // contains this server's port; any client error counts as not yet registered.
    private boolean registered() {
        try {
            String apps = new RestTemplate().getForObject("http://localhost:8761/eureka/apps/F3-FORWARD-T808", String.class);
            return apps.contains(String.valueOf(port));
        } catch (RestClientException e) {
            return false;
        }
    }

    @Test
    public void startRegistersWithEurekaAndSchedulesTheKafkaConsumer() throws Exception {
        await("registration", 30, this::registered);
        // The static flag reaching 2 is taken as the sign that the consumer thread is running.
        await("the consumer thread", 30, () -> T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE == 2);
    }

    @Test
    public void intakeQueuesRecordsAndHandsOnTheirPlatforms() throws Exception {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", "localhost:9092");
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer())) {
            // An empty string and the JSON literal null go out before two valid records; the test
            // expects both to be skipped with no consumer error logged and only the valid two
            // queued.
            for (String value : new String[]{"", "null", record("pa"), record("pb")}) {
                producer.send(new ProducerRecord<>(myKafkaConfig.getTopic808(), value));
            }
        }
        await("both platforms and records", 60, () -> systemCache.getPlatformInfo("pa:127.0.0.1:1") != null
                && systemCache.getPlatformInfo("pb:127.0.0.1:1") != null && t808ForwardQueue.getQueueSize() == 2);
        assertFalse(output.toString().contains("get kafka forward message error"));
    }

    // Builds one record in the Kafka JSON shape for the given platform ID, with the Original under
    // data and its frame bytes in base64.
    private static String record(String platformId) {
        return "{\"desc\":{\"monitorId\":\"m-" + platformId + "\",\"monitorName\":\"A12345\",\"mobile\":\"013800000001\","
                + "\"sysTime\":\"1734400000\"},\"data\":{\"third\":{\"id\":\"" + platformId + "\",\"description\":\"test\","
                + "\"platformIp\":\"127.0.0.1\",\"platformPort\":1},\"original\":\"fgIAAAEBOAAAAAEAAX0CRH4=\"}}";
    }
}
