package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A language (or feature) switch of the policy bundle. status "open" turns it on, "close" off;
 * enabled false means the user may not change it.
 */
@Data
public class LanguageInfo {
    public static final String STATUS_OPEN = "open";

    public static final String STATUS_CLOSE = "close";

    @JSONField(name = "language")
    private String language;

    @JSONField(name = "status")
    private String status;

    @JSONField(name = "enabled")
    private boolean enabled = true;

    @JSONField(serialize = false)
    public boolean isOpen() {
        return STATUS_OPEN.equalsIgnoreCase(status);
    }

    /**
     * Sets the status from a check box state.
     *
     * @param checked whether the switch is checked
     */
    public void setStatusByCheckStatus(boolean checked) {
        this.status = checked ? STATUS_OPEN : STATUS_CLOSE;
    }
}
