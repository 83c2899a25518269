package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A code symbol (class, method, field...) offered in the chat context picker.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SymbolInfo {
    private String symbolName;

    /** Kind shown to the user, e.g. method. */
    private String symbolType;

    /** Kind as the language's syntax tree names it. */
    private String originType;

    /** Path relative to the project folder. */
    private String symbolPath;

    private String absolutePath;

    /** 1-based lines, -1 when unknown. */
    private int startLine;

    private int endLine;

    /** Where the editor jumps to: offset and content of the symbol. */
    private JSONObject jumpLocation;
}
