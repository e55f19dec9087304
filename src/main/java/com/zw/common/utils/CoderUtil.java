/*
 * Thin hex helper that delegates to ConverUtil, giving lowercase hex without separators.
 */
package com.zw.common.utils;

public class CoderUtil {

    public static String getHexBytes(byte[] bytes) {
        return ConverUtil.getHexBytes(bytes);
    }
}
