/*
 * Describes one third-party platform that messages are forwarded to: its address, link state,
 * retry count and live Netty channel. toString gives the id:ip:port key that platforms are looked
 * up by.
 */
package com.zw.common.domain.db;

import io.netty.channel.Channel;
import lombok.Data;

/**
 * 第三方转发平台
 */
@Data
public class ThirdPlatForm {
    private String id;
    private String description;
    private String platformIp;
    private int platformPort;
    /**
     * 0-新建，1-正在建立连接，2-成功建立连接
     */
    private int linkStatus;
    private int retryCount;
    /**
     * Transient, so Java serialization and Lombok's generated equals and hashCode both leave the
     * channel out.
     */
    private transient Channel channel;

    /**
     * 平台标识：id:platformIp:platformPort
     */
    @Override
    public String toString() {
        return id + ":" + platformIp + ":" + platformPort;
    }
}
