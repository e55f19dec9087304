/*
 * Time helper; integer division drops the milliseconds, so 1999 ms past a second still gives that
 * second.
 */
package com.zw.common.utils;

public class DateTimeUtil {

    /**
     * 当前时间的秒级时间戳
     */
    public static long getNowSecondTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
