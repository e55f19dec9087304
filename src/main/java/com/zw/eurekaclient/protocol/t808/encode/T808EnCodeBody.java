/*
 * Holds the encoded body buffer that convertBodyById returns.
 */
package com.zw.eurekaclient.protocol.t808.encode;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 编码后的消息体
 */
@Getter
@AllArgsConstructor
public class T808EnCodeBody {
    private ByteBuf buf;
}
