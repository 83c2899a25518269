package com.huawei.codeelf.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file or folder offered in the chat context picker.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileSearchInfo {
    private String name;

    /** Path relative to the project folder. */
    private String path;

    private String absolutePath;

    private boolean directory;
}
