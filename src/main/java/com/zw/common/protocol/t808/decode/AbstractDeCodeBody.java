/*
 * Base for body decoders: each subclass reads its body in its constructor and hands the result out
 * through getBody.
 */
package com.zw.common.protocol.t808.decode;

import io.netty.buffer.ByteBuf;

/**
 * 消息体解析，构造时从消息头之后读取
 */
public abstract class AbstractDeCodeBody {

    public abstract Object getBody();

    /**
     * 丢弃消息体未读取的字节
     */
    public void discardBuf(ByteBuf in) {
        // Consumes every remaining readable byte, leaving the buffer empty.
        in.skipBytes(in.readableBytes());
    }
}
