/*
 * Where an event's code lives: the file path, a hash of the main buggy code, and the snippet
 * reference string that BaseInfo.addError builds as hash#path:line:line.
 */
package com.huawei.codebot.dispatcher.report.entity;

public class SourceLocation {

    private String codeSnippet;

    private String path;

    private String sourceMd5;

    public void setCodeSnippet(String codeSnippet) {
        this.codeSnippet = codeSnippet;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
    }

    public String getCodeSnippet() {
        return codeSnippet;
    }

    public String getPath() {
        return path;
    }

    public String getSourceMd5() {
        return sourceMd5;
    }
}
