/*
 * A block of a source file's lines with its project-relative path and 1-based inclusive line
 * range, made when the codebase search splits files. Lombok generates accessors, both constructors
 * and a builder.
 */
package com.huawei.snap.codebase.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代码库索引中的一段代码
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Chunk {
    /**
     * 相对工程根目录的路径
     */
    private String filePath;

    /**
     * 起始行（从1开始）
     */
    private int startLine;

    /**
     * 结束行（含）
     */
    private int endLine;

    /**
     * The block's lines joined with "\n", with no trailing newline.
     */
    private String content;
}
