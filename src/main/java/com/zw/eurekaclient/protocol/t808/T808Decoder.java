/*
 * Chooses the body decoder for messages arriving on a forward link by message ID.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.protocol.t808.decode.AbstractDeCodeBody;
import com.zw.common.protocol.t808.decode.DeCodeClientGeAck;
import com.zw.common.protocol.t808.decode.DeCodeRegisterAck;

import io.netty.buffer.ByteBuf;

/**
 * 转发链路上收到的消息：终端注册应答和平台通用应答
 */
public class T808Decoder extends AbstractT808MsgDecoder {

    @Override
    protected AbstractDeCodeBody getBodyById(int msgId, ByteBuf buff, int readableBytes) {
        switch (msgId) {
            // readableBytes is the body size, which a registration answer needs to find the end of
            // its auth code; any other ID returns null.
            case 0x8100:
                return new DeCodeRegisterAck(buff, readableBytes);
            case 0x8001:
                return new DeCodeClientGeAck(buff);
            default:
                return null;
        }
    }
}
