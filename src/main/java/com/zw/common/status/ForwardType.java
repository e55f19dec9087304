/*
 * Forward protocol type, written as the first field of each status line.
 */
package com.zw.common.status;

public enum ForwardType {
    T808
}
