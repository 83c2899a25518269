package com.huawei.codeelf.common.model;

import lombok.Data;

/**
 * Content of a referenced file (or a line range of it) sent as chat context. Line numbers are
 * kept as text, as the page reads them.
 */
@Data
public class ReferenceFolderEntity {
    private String filePath;

    private String fileContent;

    private String start;

    private String end;

    /** Number of lines of the whole file. */
    private String toolLines;
}
