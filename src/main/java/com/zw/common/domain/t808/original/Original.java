/*
 * Pairs raw frame bytes taken from a forward record with the platform they must be sent to.
 */
package com.zw.common.domain.t808.original;

import com.zw.common.domain.db.ThirdPlatForm;
import lombok.Data;

/**
 * 转发的原始消息及其目标平台
 */
@Data
public class Original {
    private ThirdPlatForm third;
    private byte[] original;
}
