/*
 * Decodes a registration answer body; it needs the body size from the head to know where the auth
 * code ends.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.body.RegisterAck;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;

/**
 * 终端注册应答 0x8100：应答流水号、结果、鉴权码(GBK)
 */
public class DeCodeRegisterAck extends AbstractDeCodeBody {
    private final RegisterAck body = new RegisterAck();

    public DeCodeRegisterAck(ByteBuf in, int bodySize) {
        // The answered serial number and the result byte take 3 bytes, so the auth code is the
        // remaining bodySize - 3 bytes, e.g. 9 - 3 = 6.
        in.skipBytes(2);
        body.setRegRet(in.readUnsignedByte());
        body.setAuthCode(in.readCharSequence(bodySize - 3, Charset.forName("GBK")).toString());
    }

    @Override
    public RegisterAck getBody() {
        return body;
    }
}
