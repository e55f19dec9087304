/*
 * Decoded registration answer: the result byte and the auth code string that follows it.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

/**
 * 终端注册应答 0x8100
 */
@Data
public class RegisterAck {
    private int regRet;
    private String authCode;
}
