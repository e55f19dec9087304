/*
 * Shape of a forward record read from Kafka: desc describes the monitored object and its mobile,
 * and original pairs the frame bytes with their target platform.
 */
package com.zw.eurekaclient.domain;

import com.zw.common.domain.t808.original.Original;

import lombok.Data;

/**
 * kafka 中的 808 转发消息，data 为 Original 的 JSON
 */
@Data
public class T808Message {
    private Desc desc;
    private Object data;
    private Original original;

    @Data
    public static class Desc {
        private String monitorId;
        private String monitorName;
        private String mobile;
        private String sysTime;
    }
}
