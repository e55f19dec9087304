/*
 * Encodes the bodies of messages sent on a forward link: authentication is just the GBK auth code,
 * and registration writes fixed-length fields then the plate. Any other message ID releases the
 * buffer and returns null.
 */
package com.zw.eurekaclient.protocol.t808;

import com.zw.common.domain.t808.body.Auth;
import com.zw.common.domain.t808.body.Register;
import com.zw.eurekaclient.protocol.t808.encode.T808EnCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.Charset;

/**
 * 转发链路上发出的消息：终端鉴权和终端注册(2013)
 */
public class T808Encoder extends AbstractT808MsgEncoder {
    private static final Charset GBK = Charset.forName("GBK");

    @Override
    protected T808EnCodeBody convertBodyById(Object messageBody, Integer msgId, String deviceType) {
        ByteBuf buf = Unpooled.buffer();
        switch (msgId) {
            case 0x0102:
                buf.writeBytes(((Auth) messageBody).getAuthCode().getBytes(GBK));
                break;
            // Layout is province 2, city 2, vendor 5, device type 20, IMEI 7, plate color 1, then
            // the plate, so an 8-byte plate gives 2+2+5+20+7+1+8 = 45 bytes.
            case 0x0100:
                Register register = (Register) messageBody;
                buf.writeShort(register.getProvinceId());
                buf.writeShort(register.getCityId());
                writeFixed(buf, register.getVenderName(), 5);
                writeFixed(buf, register.getDeviceType(), 20);
                writeFixed(buf, register.getDeviceImei(), 7);
                buf.writeByte(register.getPlateColor());
                buf.writeBytes(register.getPlateLicense().getBytes(GBK));
                break;
            default:
                // Released here because no T808EnCodeBody will carry it on.
                buf.release();
                return null;
        }
        return new T808EnCodeBody(buf);
    }

    /**
     * 定长字段，不足补 0x00，超出截断
     */
    private static void writeFixed(ByteBuf buf, String value, int length) {
        // ZW-T1 in a 20-byte field writes its 5 bytes then 15 zero bytes; a 7-byte value in a
        // 5-byte field keeps only its first 5.
        byte[] bytes = value.getBytes(GBK);
        buf.writeBytes(bytes, 0, Math.min(bytes.length, length));
        buf.writeZero(length - Math.min(bytes.length, length));
    }
}
