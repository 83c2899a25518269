package com.huawei.snap.nes.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 一处编辑建议：把startLine..endLine（从0起）的originalCode换成suggestCode
 */
@Data
public class NextEditData {
    private String id;

    private int startLine;

    private int endLine;

    /**
     * Text of the lines now; empty for a pure insertion before startLine.
     */
    private String originalCode = "";

    private String suggestCode = "";

    /**
     * One-line description of the edit.
     */
    private String editSuggestion = "";

    /**
     * The rewritten lines.
     */
    private List<String> codeRewrite = new ArrayList<>();

    /**
     * Line differences as JSON text.
     */
    private String diffInfos;

    private String modelOutput;

    private String trigger;

    private long createdTimestamp;

    private long inferenceTime;

    public String getCodeRewriteStr() {
        return String.join("\n", codeRewrite);
    }
}
