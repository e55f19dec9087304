/*
 * Sends queued 808 messages to third-party platforms one at a time, while ForwardCache reports
 * this task name active. It stamps the last send time that ScheduledTask uses to detect a stalled
 * worker. Each message is either sent through SystemCache, dropped, or put back at the queue tail,
 * with a retry count kept in the shared map under platform, monitor and system time.
 */
package com.zw.eurekaclient.work;

import com.zw.common.utils.DateTimeUtil;
import com.zw.eurekaclient.component.ForwardCache;
import com.zw.eurekaclient.component.SystemCache;
import com.zw.eurekaclient.domain.T808Message;
import com.zw.eurekaclient.queue.T808ForwardQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *消息转发
 */
public class T808ForwardWorker implements Runnable {
    private Logger log = LoggerFactory.getLogger(T808ForwardWorker.class);
    private T808ForwardQueue queue;
    private SystemCache systemCache;
    private String threadId;

    public T808ForwardWorker(T808ForwardQueue queue, SystemCache systemCache, String threadId) {
        this.queue = queue;
        this.threadId = threadId;
        this.systemCache = systemCache;
    }

    @Override
    public void run() {
        // Status is read only between messages, so a worker blocked in getMsg leaves the loop only
        // after another message arrives.
        while (ForwardCache.getTaskStatus(threadId)) {
            try {
                sendOtherPlatform(queue.getMsg());
                // This is stamped after every taken message, even one whose send failed, because
                // sendOtherPlatform catches its own errors.
                ForwardCache.SEND_MESSAGE_LAST_TIME = DateTimeUtil.getNowSecondTimestamp();
            } catch (Exception e) {
                log.error("T808转发发送数据出错：{}", e.getMessage(), e);
            }
        }
    }

    /**
     * 将消息发送到第三方平台，失败时重新入队
     */
    private void sendOtherPlatform(T808Message msg) {
        try {
            String monitorId = msg.getDesc().getMonitorId();
            String mobile =  msg.getDesc().getMobile();
            //对监控编号、和手机号码做初始化
            systemCache.putMonitorId(mobile, monitorId);
            String platId = msg.getOriginal().getThird().toString();
            String key = platId+"_" + monitorId + "_" + msg.getDesc().getSysTime();
            // A platform flagged by checkDiscard loses the message at once. checkDiscardOne
            // instead re-queues the message without a send attempt, which still uses up a retry.
            if (ForwardCache.checkDiscard(platId)) {
                removeFailMsg(key);
                return;
            }
            if (ForwardCache.checkDiscardOne(platId)) {
                retry(key, msg);
                return;
            }
            int result = systemCache.sendToMessage(platId,mobile, msg.getOriginal().getOriginal());
            // 0 clears the retry entry and the platform failure count. 1 adds a platform failure
            // and retries. Any other value clears the failure count but still retries.
            switch (result) {
                case 0:
                    removeFailMsg(key);
                    ForwardCache.cleanFailCount(platId);
                    break;
                case 1:
                    ForwardCache.addFailCount(platId);
                    retry(key, msg);
                    break;
                default:
                    ForwardCache.cleanFailCount(platId);
                    retry(key, msg);
                    break;
            }
        }catch (Exception ex){
            log.error("T808转发发送数据出错:{}", ex.getMessage(), ex);
        }
    }

    private void retry(String key, T808Message msg) {
        int count = T808ForwardQueue.SYSTEMP_ERROR_FIAIL_MSG.getOrDefault(key, 0);
        // The count runs 0 to 3 across requeues, so a message gets its first try plus three
        // retries. On the fourth failure the count of 3 exceeds 2 and the message is dropped.
        if (count > 2) {
            removeFailMsg(key);
        } else {
            T808ForwardQueue.SYSTEMP_ERROR_FIAIL_MSG.put(key, count + 1);
            queue.sendMsg(msg);
        }

    }

    private void removeFailMsg(String key){
        // Only a key with a recorded retry is logged, so a message that succeeds on its first try
        // removes nothing.
        if (T808ForwardQueue.SYSTEMP_ERROR_FIAIL_MSG.containsKey(key)) {
            T808ForwardQueue.SYSTEMP_ERROR_FIAIL_MSG.remove(key);
            log.info("取消消息发送:{}",key);
        }
    }
}
