/*
 * A search hit holding a chunk's location and content plus its score, the fraction of query words
 * found in it; Lombok supplies accessors and constructors.
 */
package com.huawei.snap.codebase.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代码库检索结果：一段代码及其位置和相似度
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CodebaseSearchResult {
    private String filePath;

    private int startLine;

    private int endLine;

    private String content;

    private float score;
}
