/*
 * Logging helper for link errors.
 */
package com.zw.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstantUtil {
    private static final Logger log = LoggerFactory.getLogger(ConstantUtil.class);

    /**
     * 记录链路异常
     */
    public static void linkErrorColse(String link, String channel, Throwable cause) {
        // The trailing cause has no placeholder of its own, so SLF4J logs it with its stack trace.
        log.error("{}链路异常:{},异常信息:{}", link, channel, cause.getMessage(), cause);
    }
}
