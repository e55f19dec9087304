/*
 * Buffers 808 messages between the Kafka consumer thread, which puts them, and the forward
 * workers, which take them, in an unbounded blocking queue. A static counter tracks the size for
 * the overflow check. Static fields hold the consumer's run flag, its last poll time and the
 * per-message retry counts that the scheduler, consumer and worker share.
 */
package com.zw.eurekaclient.queue;

import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.domain.T808Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 808消息转发队列
 */
@Component
public class T808ForwardQueue {
    private static final Logger log = LoggerFactory.getLogger(T808ForwardQueue.class);
    /**
     * checkQueueOverSize reports overflow only above this value, so 5000 queued is fine and 5001
     * pauses fetching.
     */
    private static final int maxCount=5000;
    private static final AtomicInteger queueSize = new AtomicInteger(0);
    /**
     * 0 means idle, 1 means ScheduledTask has requested a launch, and 2 means a consumer is
     * polling.
     */
    public static volatile int SYSTEMP_GET_KAFKA_FLAGE = 0;
    /**
     * This starts at the class-load second, so the scheduler's ten-second gap also applies before
     * the first consumer launch.
     */
    public static volatile long SYSTEMP_GET_KAFKA_LAST_TIME = DateTimeUtil.getNowSecondTimestamp();
    public static Map<String, Integer> SYSTEMP_ERROR_FIAIL_MSG = new ConcurrentHashMap<>();

    /**
     * 消息缓存队列
     */
    private final LinkedBlockingQueue<T808Message> queue = new LinkedBlockingQueue<>();

    public Integer getQueueSize(){
        return queue.size();
    }

    public T808Message getMsg() throws InterruptedException {
        T808Message message = queue.take();
        queueSize.decrementAndGet();
        return message;
    }

    public void sendMsg(T808Message msg){
        try{
            queue.put(msg);
            queueSize.incrementAndGet();
        }catch (Exception e){
            //不处理
        }
    }
    public boolean checkQueueOverSize(){
        if(queueSize.get()<=maxCount){
            return false;
        }
        log.error("获取808转发消息缓存超过指定限额:{},暂停获取",queueSize.get());
        return true;
    }

    private T808ForwardQueue() {

    }


}
