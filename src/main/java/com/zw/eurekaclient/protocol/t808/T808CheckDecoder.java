/*
 * Splits the inbound stream into 0x7e-delimited frames, undoes escaping, checks the XOR check code
 * and passes head and body to the subclass's decode. Bytes before the first flag are discarded,
 * and a frame failing its check is logged and dropped without closing the channel.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.utils.ConverUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按 0x7e 切分消息帧，反转义并校验，校验通过后交给 decode 解析消息头和消息体
 */
public abstract class T808CheckDecoder extends ByteToMessageDecoder {
    private Logger log = LoggerFactory.getLogger(T808CheckDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        int start = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) 0x7e);
        if (start < 0) {
            // With no flag at all nothing can start a frame, so every readable byte is discarded.
            in.skipBytes(in.readableBytes());
            return;
        }
        int end = in.indexOf(start + 1, in.writerIndex(), (byte) 0x7e);
        if (end < 0) {
            // Keeps the partial frame from its opening flag and waits; ByteToMessageDecoder calls
            // again when more bytes arrive.
            in.readerIndex(start);
            return;
        }
        // 两个相邻标识位时，后一个作为下一帧的开始
        if (end == start + 1) {
            in.readerIndex(end);
            return;
        }
        byte[] original = new byte[end - start + 1];
        in.getBytes(start, original);
        // Bytes were consumed, so ByteToMessageDecoder calls decode again at once and every frame
        // in one read gets handled.
        in.readerIndex(end + 1);
        ByteBuf content = Unpooled.buffer(original.length);
        // Skips both flags; an escape byte right before the closing flag reads that flag as i + 1,
        // so the index stays in range.
        for (int i = 1; i < original.length - 1; i++) {
            if (original[i] == 0x7d && (original[i + 1] == 0x01 || original[i + 1] == 0x02)) {
                content.writeByte(original[++i] == 0x01 ? 0x7d : 0x7e);
            } else {
                content.writeByte(original[i]);
            }
        }
        byte check = 0;
        // XOR covers every byte except the last, which is the check code.
        for (int i = 0; i < content.writerIndex() - 1; i++) {
            check ^= content.getByte(i);
        }
        if (check != content.getByte(content.writerIndex() - 1)) {
            log.error("[{}]校验码错误:{}", ctx.channel().remoteAddress(), ConverUtil.getHexBytes(original));
            content.release();
            return;
        }
        // Drops the check code so the subclass sees only head and body, which DeCodeHead's length
        // check relies on.
        content.writerIndex(content.writerIndex() - 1);
        Object msg = decode(content, original, ctx);
        if (msg != null) {
            out.add(msg);
        }
    }

    /**
     * 解析反转义后的消息头和消息体(不含校验码)，original 为整帧；负责释放 in
     */
    protected abstract Object decode(ByteBuf in, byte[] original, ChannelHandlerContext ctx);
}
