/*
 * Builds complete 808 frames: getHeadBuf writes a head from a T808MsgHead, and getMsgBuf XORs head
 * and body into a check code, escapes every byte and wraps the result in 0x7e flags, releasing the
 * buffers it was given.
 */
package com.zw.common.protocol.t808.encode;

import com.zw.common.domain.t808.T808MsgHead;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import org.apache.commons.lang3.StringUtils;

/**
 * 808 消息组帧：校验码、转义、标识位
 */
public class T808Encoder {

    /**
     * 消息头：分包时消息体属性置第13位并带包总数和包序号
     */
    public static ByteBuf getHeadBuf(T808MsgHead head) {
        boolean split = head.getPackageSum() > 0;
        ByteBuf buf = Unpooled.buffer(16);
        buf.writeShort(head.getMsgID());
        buf.writeShort((head.getBodySize() & 0x3ff) | (split ? 0x2000 : 0));
        // The mobile is left-padded to 12 digits and hex-decoded into 6 BCD bytes, so 13800000001
        // becomes 01 38 00 00 00 01.
        buf.writeBytes(ByteBufUtil.decodeHexDump(StringUtils.leftPad(head.getMobile(), 12, '0')));
        buf.writeShort(head.getMsgSN());
        if (split) {
            buf.writeShort(head.getPackageSum());
            buf.writeShort(head.getPackageNO());
        }
        return buf;
    }

    /**
     * 消息头和消息体组帧，并释放二者
     */
    public static ByteBuf getMsgBuf(ByteBuf head, ByteBuf body) {
        ByteBuf content = body == null ? head : Unpooled.wrappedBuffer(head, body);
        // Sized for the worst case where every byte is escaped: 2n for the content, 2 for the
        // check code and 2 for the flags, so 3 content bytes need 10.
        ByteBuf msg = Unpooled.buffer(content.readableBytes() * 2 + 4);
        msg.writeByte(0x7e);
        byte check = 0;
        while (content.isReadable()) {
            byte b = content.readByte();
            // The check code covers the unescaped bytes; escaping only affects what is written
            // out.
            check ^= b;
            writeEscaped(msg, b);
        }
        writeEscaped(msg, check);
        msg.writeByte(0x7e);
        content.release();
        return msg;
    }

    /**
     * 消息头加消息体的字节组帧
     */
    public static ByteBuf getMsgBuf(byte[] headAndBody) {
        return getMsgBuf(Unpooled.wrappedBuffer(headAndBody), null);
    }

    private static void writeEscaped(ByteBuf msg, byte b) {
        // 0x7e becomes 7d 02 and 0x7d becomes 7d 01, so neither byte can appear between the two
        // flags.
        if (b == 0x7e || b == 0x7d) {
            msg.writeByte(0x7d);
            msg.writeByte(b == 0x7e ? 0x02 : 0x01);
        } else {
            msg.writeByte(b);
        }
    }
}
