/*
 * Terminal registration body that the forward-link encoder writes field by field; valid separates
 * a real registration from a placeholder.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

/**
 * 终端注册 0x0100
 */
@Data
public class Register {
    private int provinceId;
    private int cityId;
    private String venderName;
    private String deviceType;
    private String deviceImei;
    private int plateColor;
    private String plateLicense;
    /**
     * false 表示未取到监控对象的注册信息
     */
    private boolean valid = true;

    public Register() {
    }

    /**
     * Register(false) builds the placeholder for a monitor without registration data, while the
     * no-argument constructor keeps valid true.
     */
    public Register(boolean valid) {
        this.valid = valid;
    }
}
