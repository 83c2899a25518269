/*
 * Holds one generated code edit as a plain bean filled by Gson: a document uri, the target snippet
 * carrying new text and its range, and the file content after generation.
 */
package com.huawei.fixbot.snap.postprocess.model;

import com.google.gson.annotations.SerializedName;

public class SnapCodePara {
    private String uri;
    /**
     * Gson reads the snippet from the targetSnippet key or, if that is absent, from
     * targetSnapshort, and always writes it back as targetSnippet.
     */
    @SerializedName(value = "targetSnippet", alternate = "targetSnapshort")
    private TargetSnippet targetSnippet;
    private String fileAfterGenerate;

    public TargetSnippet getTargetSnippet() {
        return this.targetSnippet;
    }

    public void setTargetSnippet(TargetSnippet targetSnippet) {
        this.targetSnippet = targetSnippet;
    }

    public String getFileAfterGenerate() {
        return this.fileAfterGenerate;
    }

    public void setFileAfterGenerate(String fileAfterGenerate) {
        this.fileAfterGenerate = fileAfterGenerate;
    }

    public String getUri() {
        return this.uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
