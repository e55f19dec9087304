/*
 * Carries head-and-body bytes for forwarding; escapeFlag chooses whether the encoder frames and
 * escapes them or sends them as they are.
 */
package com.zw.common.domain.t808;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 转发给第三方平台的原始消息
 */
@Getter
@AllArgsConstructor
public class ForwardMessage {
    private boolean escapeFlag;
    private byte[] msgBody;
}
