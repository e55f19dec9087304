/*
 * States a forwarded message is logged with: sent, forward failed, or forward succeeded.
 */
package com.zw.common.status;

public enum F3Status {
    F3_SENT, F3_FORWARD_FAIL, F3_FORWARD_SUCCESS
}
