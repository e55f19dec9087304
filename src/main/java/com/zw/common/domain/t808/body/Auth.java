/*
 * Holds the auth code of a terminal authentication body, which the forward-link encoder writes as
 * GBK bytes.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

/**
 * 终端鉴权 0x0102
 */
@Data
public class Auth {
    private String authCode;
}
