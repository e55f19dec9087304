/*
 * Result of decoding a platform general answer: the answered message ID and the one-byte result.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

/**
 * 平台通用应答 0x8001
 */
@Data
public class ClientGeAck {
    private int ackID;
    private int result;
}
