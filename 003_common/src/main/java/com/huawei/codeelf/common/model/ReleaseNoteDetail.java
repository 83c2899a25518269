package com.huawei.codeelf.common.model;

import lombok.Data;

/**
 * Release note of the newest plug-in version, as the policy center returns it.
 */
@Data
public class ReleaseNoteDetail {
    private String version;

    private String description;

    /** Whether the page should show the note now. */
    private boolean needShowNote;
}
