/*
 * Hex dump helpers over Netty's ByteBufUtil, producing lowercase hex such as 7e0102 with no
 * separators.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public class ConverUtil {

    /**
     * 可读字节的十六进制串，不移动读指针
     */
    public static String getHexBuf(ByteBuf buf) {
        return ByteBufUtil.hexDump(buf);
    }

    public static String getHexBytes(byte[] bytes) {
        return ByteBufUtil.hexDump(bytes);
    }
}
