/*
 * Reads a general answer body in its constructor.
 */
package com.zw.common.protocol.t808.decode;

import com.zw.common.domain.t808.body.ClientGeAck;

import io.netty.buffer.ByteBuf;

/**
 * 平台通用应答 0x8001：应答流水号、应答ID、结果
 */
public class DeCodeClientGeAck extends AbstractDeCodeBody {
    private final ClientGeAck body = new ClientGeAck();

    public DeCodeClientGeAck(ByteBuf in) {
        // Skips the two-byte answered serial number, which ClientGeAck does not keep; body 0002
        // 0200 01 gives ackID 0x0200 and result 1.
        in.skipBytes(2);
        body.setAckID(in.readUnsignedShort());
        body.setResult(in.readUnsignedByte());
    }

    @Override
    public ClientGeAck getBody() {
        return body;
    }
}
