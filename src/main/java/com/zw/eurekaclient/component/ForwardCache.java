/*
 * Tracks consecutive send failures per platform and turns them into timed send pauses, held in two
 * Caffeine caches, plus a map of forward-task flags keyed by thread id. addFailCount raises the
 * counter and writes a timestamp into the 1-minute or 10-minute cache. checkDiscardOne and
 * checkDiscard report a pause while that entry lives, and cleanFailCount resets the counter and
 * lifts both pauses. Removal listeners log pause, resume or size eviction using platform
 * descriptions from SystemCache. The static caches stay null until initCache runs at bean startup,
 * so the static methods need that to happen first.
 */
package com.zw.eurekaclient.component;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.utils.DateTimeUtil;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ForwardCache {

    @Autowired
    private SystemCache systemCache;

    private static final Logger log = LoggerFactory.getLogger(ForwardCache.class);

    /**
     * 转发任务状态
     */
    public static Map<String, Boolean> FORWARD_TASK_STATUS = new ConcurrentHashMap<>();

    /**
     * Consecutive failure count per platform id; it grows through addFailCount and is dropped by
     * cleanFailCount.
     */
    public static Map<String, Integer> SEND_MESSAGE_FAIL_COUNT = new ConcurrentHashMap<>();

    public static long SEND_MESSAGE_LAST_TIME = DateTimeUtil.getNowSecondTimestamp();

    /**
     * 平台暂停发送统计10分钟
     */
    public static LoadingCache<String, Long> PLATFORM_SEND_TIME_CACHE_10;

    /**
     * 平台暂停发送统计1分钟
     */
    public static LoadingCache<String, Long> PLATFORM_SEND_TIME_CACHE_1;

    @PostConstruct
    public synchronized void initCache() {
        try {
            // The loader returns null, so get on a missing key yields null and stores nothing;
            // only explicit puts create pause entries, and these expire one minute after writing.
            PLATFORM_SEND_TIME_CACHE_1 = Caffeine.newBuilder().maximumSize(1000L)
                    .expireAfterWrite(1, TimeUnit.MINUTES)
                    .recordStats()
                    .removalListener((String k, Long v, RemovalCause c) -> invalidatePlatform(k, 1, c))
                    .build(this::createTime);

            PLATFORM_SEND_TIME_CACHE_10 = Caffeine.newBuilder().maximumSize(1000L)
                    .expireAfterWrite(10, TimeUnit.MINUTES)
                    .recordStats()
                    .removalListener((String k, Long v, RemovalCause c) -> invalidatePlatform(k, 10, c))
                    .build(this::createTime);

        } catch (Exception ignored) {
        }
    }

    /**
     * Caffeine passes REPLACED when a put overwrites an existing pause, and this is logged as a
     * pause with the current failure count. Every other cause except SIZE, such as expiry or
     * explicit invalidation, is logged as the pause ending. Platforms unknown to SystemCache are
     * not logged.
     */
    private void invalidatePlatform(String platformId, int minute, RemovalCause c) {
        ThirdPlatForm third = systemCache.getPlatformInfo(platformId);
        if (Objects.isNull(third)) {
            return;
        }
        if (Objects.equals(c.name(), "SIZE")) {
            log.error("平台:{}-{}超过限制数量，自动清除", third.getDescription(), c);
            return;
        }
        if (Objects.equals("REPLACED", c.name())) {
            log.error("平台:{}-暂停:{}分钟指令发送，已连续失败:{}条", third.getDescription(), minute, SEND_MESSAGE_FAIL_COUNT.getOrDefault(platformId, 0));
            return;
        }
        log.error("{}-恢复:{}分钟指令发送", third.getDescription(), minute);
    }

    public synchronized static void addFailCount(String platformId) {
        int count = SEND_MESSAGE_FAIL_COUNT.getOrDefault(platformId, 0) + 1;
        SEND_MESSAGE_FAIL_COUNT.put(platformId, count);
        // Example: the 150th failure starts a one-minute pause if none is active; counts of
        // exactly 100 or 200 fall into neither branch.
        if (count < 200 && count > 100) {
            if (Objects.isNull(PLATFORM_SEND_TIME_CACHE_1.get(platformId))) {
                PLATFORM_SEND_TIME_CACHE_1.put(platformId, DateTimeUtil.getNowSecondTimestamp());
                // 连续失败超过100条，暂停1分钟指令发送
            }
        } else {
            if (count > 200) {
                // 连续失败一定数量，暂停10分钟指令发送
                if (!checkDiscard(platformId)) {
                    // Escalating to ten minutes removes the one-minute entry, which fires its
                    // listener with an explicit removal.
                    PLATFORM_SEND_TIME_CACHE_10.put(platformId, DateTimeUtil.getNowSecondTimestamp());
                    PLATFORM_SEND_TIME_CACHE_1.invalidate(platformId);
                }
            }
        }
    }

    public static void cleanFailCount(String platformId) {
        SEND_MESSAGE_FAIL_COUNT.remove(platformId);
        PLATFORM_SEND_TIME_CACHE_1.invalidate(platformId);
        PLATFORM_SEND_TIME_CACHE_10.invalidate(platformId);
    }

    public static boolean checkDiscard(String platformId) {
        return Objects.nonNull(PLATFORM_SEND_TIME_CACHE_10.get(platformId));
    }

    public static boolean checkDiscardOne(String platformId) {
        return Objects.nonNull(PLATFORM_SEND_TIME_CACHE_1.get(platformId));
    }

    private Long createTime(String s) {
        return null;
    }


    /**
     * 停止所有定时发送任务
     */
    public void stopAllSendMsgTaskStatus() {
        FORWARD_TASK_STATUS.clear();
    }

    /**
     * 添加转发任务状态
     *
     * @param threadId 线程ID
     */
    public void addTask(String threadId) {
        FORWARD_TASK_STATUS.put(threadId, true);
    }

    /**
     * Absent ids read as false, so after stopAllSendMsgTaskStatus clears the map every id reports
     * stopped.
     */
    public static boolean getTaskStatus(String threadId) {
        return FORWARD_TASK_STATUS.getOrDefault(threadId, false);
    }

}
