/*
 * Holds message head fields; packageSum and packageNO only count when packageSum is above zero,
 * since the head encoder checks exactly that.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T808MsgHead {
    private int msgID;
    private String mobile;
    private int msgSN;
    private int bodySize;
    /**
     * 分包总数，0 为不分包
     */
    private int packageSum;
    private int packageNO;
    private String deviceType;
}
