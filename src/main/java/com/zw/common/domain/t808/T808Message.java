/*
 * Pairs a message head with its body object, whose concrete type depends on the message ID.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T808Message {
    private T808MsgHead msgHead;
    private Object msgBody;
}
