/*
 * Drives the forwarding pipeline from Spring schedules. Every five seconds it may launch a
 * ConsumerThread to fill T808ForwardQueue, and every five seconds it refreshes links through
 * SystemCache. Every thirty seconds it restarts the send worker when queued messages have gone
 * unsent for a minute. Consumer launches are coordinated through the static flag and last-poll
 * time in T808ForwardQueue, and worker restarts through ForwardCache task names and its last-send
 * time.
 */
package com.zw.eurekaclient.thread;

import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.F3ExecutorPoolCom;
import com.zw.eurekaclient.component.ForwardCache;
import com.zw.eurekaclient.component.MyKafkaConfig;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.queue.T808ForwardQueue;
import com.zw.eurekaclient.work.T808ForwardWorker;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 获取kafka消息任务，自动刷新链接，消息发送任务
 *
 */

@Component
public class ScheduledTask {
    private static final Logger log = LoggerFactory.getLogger(ScheduledTask.class);
    @Autowired
    private MyKafkaConfig myKafkaConfig;

    @Autowired
    private T808ForwardQueue t808ForwardQueue;
    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;
    @Autowired
    private ForwardCache forwardCache;

    @Autowired
    private SystemCache systemCache;
    private static final int minCount = 100;
    private static final int minTime = 10;
    private static final int maxTime = 60;



    /**
     * 定时启动获取kafka消息的线程
     */
    @Scheduled(cron = "0/5 * * * *  *")
    public void startGetKafkaMessageThread() {
        // 是否正在获取
        if (T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE == 2) {
            return;
        }
        long nowTime = DateTimeUtil.getNowSecondTimestamp();
        long timeDiff = nowTime - T808ForwardQueue.SYSTEMP_GET_KAFKA_LAST_TIME;
        int queueSize = t808ForwardQueue.getQueueSize();
        // Queue size is checked before the time gap, so a backlog over 100 messages delays a new
        // consumer however long fetching has been idle.
        if (queueSize > minCount) {
            log.info("等待发送数据量({})超过限定数据量({})，等待下一轮发送",queueSize,minCount);
            return;
        }
        // With the last poll at second 1000, a run at 1005 returns here and a run at 1010 may
        // launch.
        if (timeDiff < minTime) {
            return;
        }
        // Flag 1 means a consumer was handed to the pool but has not set 2 yet. If no poll has
        // been stamped for over 60 seconds, the flag is cleared so a later run can launch again.
        if (T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE == 1) {
            if (timeDiff > maxTime) {
                T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE = 0;
            }
            return;
        }
        // This is set before submitting, so a run five seconds later sees 1 and does not start a
        // second consumer.
        T808ForwardQueue.SYSTEMP_GET_KAFKA_FLAGE = 1;
        //构建多线程来获取kafka数据
        String threadName = "GET_KAFKA_MESSAGE_THREAD_"+nowTime;
        ConsumerThread consumerThread = new ConsumerThread(
                myKafkaConfig,
                t808ForwardQueue,
                systemCache,
                threadName
        );
        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(threadName,consumerThread);
    }

    /**
     * 每5秒钟自动刷新
     */
    @Scheduled(initialDelay = 10000, fixedDelay = 5000)
    public void autoRefreshLink() {
        systemCache.autoRefreshLink();
    }


    /**
     * 系统检查出发送任务是否退出
     * (当消息超过1分钟没被发送的时候重新启动发送任务)
     */
    @Scheduled(initialDelay = 15000, fixedDelay = 30000)
    public void checkSendMessageTask() throws Exception {
        //如果消息队列没有被发送的,可以不处理
        if (t808ForwardQueue.getQueueSize() == 0) {
            return;
        }
        long nowTime = DateTimeUtil.getNowSecondTimestamp();
        // T808ForwardWorker stamps SEND_MESSAGE_LAST_TIME after each message it takes.
        long timeDiff = nowTime - ForwardCache.SEND_MESSAGE_LAST_TIME;
        if (timeDiff < 60) {
            return;
        }
        forwardCache.stopAllSendMsgTaskStatus();
        TimeUnit.SECONDS.sleep(3);
        String threadName = "SEND_MESSAGE_TO_CLIENT_"+nowTime;
        // The new worker loops while ForwardCache.getTaskStatus reports this name, which is
        // registered here just before the worker is submitted.
        forwardCache.addTask(threadName);
        T808ForwardWorker t808ForwardWorker = new T808ForwardWorker(
                t808ForwardQueue,
                systemCache,
                threadName
        );
        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(threadName, t808ForwardWorker);
    }

}
