/*
 * Writes one pipe-separated status line per forward event.
 */
package com.zw.common.status;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 记录转发状态，每条一行日志
 */
@Component
public class F3StatusRecorder {
    private static final Logger log = LoggerFactory.getLogger(F3StatusRecorder.class);

    public void record(String mobile, String platformId, Date time, F3Status status, ForwardType type) {
        // %tF %<tT formats the same Date twice as yyyy-MM-dd HH:mm:ss, giving lines like
        // T808|fwd|013800000001|time|F3_SENT.
        log.info("{}|{}|{}|{}|{}", type, platformId, mobile, String.format("%tF %<tT", time), status);
    }
}
