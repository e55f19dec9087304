/*
 * Reads the message head from the buffer in its constructor, so the buffer must start at the
 * head's first byte, then records whether the bytes left match the declared body length.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.utils.JttProtocolTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 解析消息头：消息ID、消息体属性、BCD[6]终端手机号、流水号，分包时另有包总数和包序号
 */
public class DeCodeHead extends T808MsgHead {
    private final boolean validity;

    public DeCodeHead(ByteBuf in, JttProtocolTypeEnum type) {
        setMsgID(in.readUnsignedShort());
        int property = in.readUnsignedShort();
        // The low 10 bits of the property word hold the body length, at most 1023; property 0x0005
        // gives 5.
        setBodySize(property & 0x3ff);
        // Six BCD bytes dump to a 12-digit string such as 013800000001.
        setMobile(ByteBufUtil.hexDump(in.readSlice(6)));
        setMsgSN(in.readUnsignedShort());
        // Bit 13 (0x2000) marks a split message; without it packageSum and packageNO stay 0.
        if ((property & 0x2000) != 0) {
            setPackageSum(in.readUnsignedShort());
            setPackageNO(in.readUnsignedShort());
        }
        validity = in.readableBytes() == getBodySize();
    }

    /**
     * 消息体长度与剩余字节数一致
     */
    public boolean isValidity() {
        return validity;
    }
}
