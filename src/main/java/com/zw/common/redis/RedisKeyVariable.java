/*
 * Key templates for String.format; monitor ID ans-monitor gives ans-monitor_monitor_info.
 */
package com.zw.common.redis;

public class RedisKeyVariable {

    /**
     * 监控对象注册信息(hash)，参数为监控对象ID
     */
    public static final String MONITOR_INFO_UUID = "%s_monitor_info";
}
