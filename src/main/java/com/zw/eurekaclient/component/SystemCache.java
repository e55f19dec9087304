/*
 * Holds per-process state for forwarding terminal messages to third-party platforms over T808 TCP
 * links. Platforms live in a static map keyed by their toString value. putPlatformInfo registers a
 * platform and opens its connection, and autoRefreshLink reopens links that are new or stuck
 * connecting. sendToMessage writes raw bytes on a platform's channel and records sent, success and
 * failure statuses. Two Caffeine caches map a terminal mobile number to a monitor id, and a
 * monitor id to registration data loaded from Redis.
 */
package com.zw.eurekaclient.component;

import cn.hutool.core.text.StrSpliter;

import com.alibaba.fastjson.JSONObject;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.common.domain.db.ThirdPlatForm;
import com.zw.common.domain.t808.ForwardMessage;
import com.zw.common.domain.t808.body.Register;
import com.zw.common.executor.TCPClientExecutor;
import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.common.status.F3Status;
import com.zw.common.status.F3StatusRecorder;
import com.zw.common.status.ForwardType;
import com.zw.eurekaclient.handle.forward.T808ForwardedHandler;
import com.zw.eurekaclient.protocol.t808.T808Decoder;
import com.zw.eurekaclient.protocol.t808.T808Encoder;
import com.zw.eurekaclient.protocol.t808.T808MessageHandle;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class SystemCache {

    private static final Logger log = LoggerFactory.getLogger(SystemCache.class);

    /**
     * 平台状态信息
     */
    private static Map<String, ThirdPlatForm> PLAT_FORM_INFO = new ConcurrentHashMap<>();

    @Autowired
    private RedisHelper redisHelper;

    @Autowired
    private T808ForwardedHandler handler;

    @Autowired
    private F3StatusRecorder f3StatusRecorder;

    @Value("${system.isEscapeFlag}")
    private boolean escapeFlag;

    /**
     * 监控对象注册信息
     */
    public static LoadingCache<String, Register> MONITOR_INFO_CACHE;

    /**
     * 终端手机号与监控对象ID映射
     */
    public static LoadingCache<String, String> MONITOR_MOBILE_CACHE;

    @PostConstruct
    public synchronized void initParam() {
        // Entries expire 10 minutes after last access; a miss costs a Redis hash read, and an
        // empty result is cached as an unregistered Register.
        MONITOR_INFO_CACHE = Caffeine.newBuilder().maximumSize(10000)
                .expireAfterAccess(10, TimeUnit.MINUTES)
                .recordStats()
                .build(this::createRegisteredDevices);
        // Unknown mobiles load the sentinel NO_MONITOR_ID, which is cached like a real id until
        // putMonitorId overwrites it or it goes 10 minutes unread.
        MONITOR_MOBILE_CACHE = Caffeine.newBuilder().maximumSize(10000)
                .expireAfterAccess(10, TimeUnit.MINUTES)
                .recordStats()
                .build(this::createMonitorId);
    }


    /**
     * 获取注册的信息
     */
    public Register getRegister(String mobile) {
        // Two-step lookup: mobile to monitor id, then monitor id to registration; the sentinel
        // returns null here without querying Redis.
        String monitorId = MONITOR_MOBILE_CACHE.get(mobile);
        if (monitorId == null || Objects.equals(monitorId, "NO_MONITOR_ID")) {
            return null;
        }
        return MONITOR_INFO_CACHE.get(monitorId);
    }


    /**
     * 获取平台连接信息
     *
     * @param platformId 平台编号
     * @return 连接信息
     */
    public ThirdPlatForm getPlatformInfo(String platformId) {
        return PLAT_FORM_INFO.get(platformId);
    }

    /**
     * 保存终端ID
     * @param mobile 终端手机号
     * @param monitorId 监控对象ID
     */
    public void putMonitorId(String mobile, String monitorId) {
        MONITOR_MOBILE_CACHE.put(mobile, monitorId);
    }

    private String createMonitorId(String mobile) {
        return "NO_MONITOR_ID";
    }

    private Register createRegisteredDevices(String monitorId) {
        return getNewRegister(monitorId);
    }


    private Register getNewRegister(String monitorId) {
        // Reads every field of the monitor's Redis hash; a null or empty hash yields
        // Register(false) rather than null, so the cache stores it.
        Map<String, String> monitorInfo = redisHelper.getHashAllValues(String.format(RedisKeyVariable.MONITOR_INFO_UUID, monitorId), 10);
        if (Objects.isNull(monitorInfo) || monitorInfo.isEmpty()) {
            return new Register(false);
        }
        Register register = new Register();
        // Missing, empty or non-numeric numeric fields are 0.
        register.setCityId(NumberUtils.toInt(monitorInfo.get("cityId")));
        register.setDeviceImei(monitorInfo.getOrDefault("deviceNumber", ""));
        register.setDeviceType(monitorInfo.getOrDefault("terminalType", ""));
        register.setPlateColor(NumberUtils.toInt(monitorInfo.get("plateColor")));
        register.setProvinceId(NumberUtils.toInt(monitorInfo.get("provinceId")));
        register.setVenderName(monitorInfo.getOrDefault("manufacturerId", ""));
        register.setPlateLicense(monitorInfo.getOrDefault("name", ""));
        return register;
    }

    /**
     * Reads the same data from a JSON string under monitorId + "_vehicle_list"; here the plate
     * comes from brand, and device type and vendor are left empty.
     */
    private Register getOldRegister(String monitorId) {
        String device = redisHelper.get(monitorId + "_vehicle_list", 10);
        if (StringUtils.isEmpty(device)) {
            return new Register(false);
        } else {
            JSONObject json = JSONObject.parseObject(device);
            Register register = new Register();
            register.setCityId(json.getIntValue("cityId"));
            register.setDeviceImei(json.getString("deviceNumber"));
            register.setDeviceType("");
            register.setPlateColor(json.getIntValue("plateColor"));
            register.setProvinceId(json.getIntValue("provinceId"));
            register.setVenderName("");
            register.setPlateLicense(json.getString("brand"));
            return register;
        }
    }

    /**
     * 存储平台信息
     *
     * @param thirdPlatForm 平台信息
     */
    public synchronized void putPlatformInfo(ThirdPlatForm thirdPlatForm) {
        // Registering a platform whose toString key is already present does nothing, so an
        // existing connection is not reopened; synchronized keeps two callers from both starting
        // one.
        if (Objects.nonNull(PLAT_FORM_INFO.get(thirdPlatForm.toString()))) {
            return;
        }
        thirdPlatForm.setLinkStatus(0);
        PLAT_FORM_INFO.put(thirdPlatForm.toString(), thirdPlatForm);
        startForwarded(thirdPlatForm);
    }


    /**
     * 检查转发平台链接状态
     */
    public void autoRefreshLink() {
        // Only status 2 is skipped. With status 1, retryCount values 0 to 3 are just incremented,
        // so starting from 0 the fifth call sees 4 > 3, resets it to 0 and reconnects. Status 0 or
        // any other value reconnects at once.
        PLAT_FORM_INFO.keySet().forEach(platId -> {
            ThirdPlatForm platForm = PLAT_FORM_INFO.get(platId);
            boolean isLink;
            switch (platForm.getLinkStatus()) {
                // 已经连接
                case 2:
                    return;
                // 正在建立连接中
                case 1:
                    isLink = platForm.getRetryCount() > 3;
                    if (!isLink) {
                        platForm.setRetryCount(platForm.getRetryCount() + 1);
                        PLAT_FORM_INFO.put(platId, platForm);
                    }
                    break;
                default:
                    isLink = true;
            }
            if (isLink) {
                platForm.setRetryCount(0);
                PLAT_FORM_INFO.put(platId, platForm);
                startForwarded(platForm);
            }
        });
    }


    /**
     * 更新平台连接状态
     *
     * @param platId     平台信息
     * @param linkStatus 平台状态， 0-新建，1-正在建立连接，2-成功建立连接
     * @param channel    连接通道
     */
    public void updateLinkStatus(String platId, int linkStatus, Channel channel) {
        ThirdPlatForm platForm = PLAT_FORM_INFO.get(platId);
        if (Objects.isNull(platForm)) {
            // A channel for a platform that is not in the map is closed rather than stored.
            channel.close();
            return;
        }
        platForm.setChannel(channel);
        platForm.setLinkStatus(linkStatus);
        PLAT_FORM_INFO.put(platId, platForm);
    }


    /**
     * 开启转发
     */
    public synchronized void startForwarded(ThirdPlatForm platForm) {
        try {
            ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel channel) {
                    // Pipeline per connection: T808 decoding and encoding, a read-idle event after
                    // 300 seconds without input, then the message handler bound to this platform's
                    // key and this cache.
                    channel.pipeline()
                            .addLast(new T808Decoder())
                            .addLast(new T808Encoder())
                            .addLast("idleStateHandler", new IdleStateHandler(300, 0, 0))
                            .addLast(new T808MessageHandle(platForm.toString(), SystemCache.this, handler));
                }
            };
            TCPClientExecutor executor = new TCPClientExecutor();
            // 先设置更新状态为正在建立链接
            updateLinkStatus(platForm.toString(), 1, null);
            executor.start(platForm.getPlatformIp(), platForm.getPlatformPort(),
                    channelInitializer, "");
            executor.setActive(true);
        } catch (Exception e) {
            // Startup failures are only logged; the platform stays at status 1, so autoRefreshLink
            // retries it later.
            log.error("服务器启动失败:{}", e.getMessage(), e);
        }
    }


    /**
     * 发送消息
     *
     * @param platId 平台ID
     */
    public Integer sendToMessage(String platId, String mobile, byte[] original) {
        // Result codes: 1 when the platform or its channel is missing, 3 when Netty reports the
        // channel not writable, and 0 once the write is queued. A 0 does not mean delivered; the
        // listener records that outcome asynchronously.
        ThirdPlatForm third = PLAT_FORM_INFO.get(platId);
        if (Objects.isNull(third) || Objects.isNull(third.getChannel())) {
            return 1;
        }
        if (!third.getChannel().isWritable()) {
            return 3;
        }
        // Only the part of platId before the first colon is recorded, e.g. "a:b" gives "a";
        // segments are trimmed and empty ones are skipped.
        List<String> platformInfos = StrSpliter.split(platId, ':', true, true);
        String platformId = platformInfos.get(0);
        f3StatusRecorder.record(mobile, platformId, new Date(), F3Status.F3_SENT, ForwardType.T808);
        // The F3_SENT record above comes before this write; the listener adds F3_FORWARD_FAIL or
        // F3_FORWARD_SUCCESS when the write completes.
        third.getChannel().writeAndFlush(new ForwardMessage(escapeFlag, original)).addListener(future -> {
            if (future.cause() != null) {
                f3StatusRecorder.record(mobile, platformId, new Date(), F3Status.F3_FORWARD_FAIL, ForwardType.T808);
            } else {
                f3StatusRecorder.record(mobile, platformId, new Date(), F3Status.F3_FORWARD_SUCCESS, ForwardType.T808);
            }
        });
        return 0;
    }

}
