package com.zw.common.utils;

/**
 * JT/T 808 协议版本
 */
public enum JttProtocolTypeEnum {
    BASE_2013
}
