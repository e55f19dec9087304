/*
 * Checks that a ConsumerThread ends by itself within a set time, both when Kafka has nothing to
 * give and when the forward queue is too full. Each test gives the config a fresh consumer group
 * and a fresh topic by reflection, so no committed offsets or earlier records reach the run. It
 * then times the run in whole seconds and checks that SYSTEMP_GET_KAFKA_FLAGE is 0 afterwards.
 */
package com.zw.eurekaclient.thread;

import com.zw.eurekaclient.component.MyKafkaConfig;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.queue.T808ForwardQueue;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs against the Kafka broker on localhost:9092 (stubs/start.sh), on a topic of its own.
 */
public class ConsumerThreadTest {
    private final MyKafkaConfig config = new MyKafkaConfig();
    private final T808ForwardQueue queue = BeanUtils.instantiateClass(T808ForwardQueue.class);

    @Before
    public void setUp() {
        ReflectionTestUtils.setField(config, "servers", "localhost:9092");
        ReflectionTestUtils.setField(config, "group", "test-" + UUID.randomUUID());
        ReflectionTestUtils.setField(config, "offsetReset", "earliest");
        ReflectionTestUtils.setField(config, "topic808", "test-" + UUID.randomUUID());
    }

    private long runSeconds() {
        long start = System.currentTimeMillis();
        // run is called directly rather than through start, so the timing covers the whole loop on
        // the test thread and the 60 s timeout bounds it.
        new ConsumerThread(config, queue, null, "test").run();
        assertEquals(0, T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE);
        // Integer division truncates, so a run of 20999 ms counts as 20 s.
        return (System.currentTimeMillis() - start) / 1000;
    }

    @Test(timeout = 60000)
    public void endsAfterElevenEmptyPolls() {
        // ten empty polls sleep 2 s each, the eleventh ends the thread
        long seconds = runSeconds();
        assertTrue("ended after " + seconds + " s", seconds >= 20 && seconds < 30);
    }

    @Test(timeout = 60000)
    public void pausesAndEndsWhileTheQueueHoldsOver5000() throws InterruptedException {
        // 5001 messages put the queue one above the 5000 named in the test before the consumer
        // starts.
        for (int i = 0; i < 5001; i++) {
            queue.sendMsg(new T808Message());
        }
        // the queue is checked for about 10.7 s before the thread ends
        long seconds = runSeconds();
        assertTrue("ended after " + seconds + " s", seconds >= 10 && seconds < 20);
        // Drains the messages queued above so none of them stay in the queue after the test.
        while (queue.getQueueSize() > 0) {
            queue.getMsg();
        }
    }
}
