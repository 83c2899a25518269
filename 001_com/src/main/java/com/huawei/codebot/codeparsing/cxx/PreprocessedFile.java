/*
 * Carries a source file through preprocessing: its current content, whether preprocessing has run,
 * whether it has extern "C", the original and modified paths, the original content and lines, and
 * the charset and line break. Apart from the extern "C" flag, fixed at construction, each value
 * has a plain setter, and none is checked or derived from another.
 */
package com.huawei.codebot.codeparsing.cxx;

import java.nio.charset.Charset;
import java.util.List;

public class PreprocessedFile {

    private boolean isPreprocessed;

    private boolean hasExternC;

    private String fileContent;

    private String originalFilePath;

    private String modifiedFilePath;

    private String originalFileContent;

    private List<String> originalFileLines;

    private Charset charset;

    private String lineBreak;

    /**
     * Constructor with arguments.
     *
     * @param externC whether the file has extern "C".
     * @param content file content.
     */
    public PreprocessedFile(boolean externC, String content) {
        this.hasExternC = externC;
        this.fileContent = content;
        // Starts false; only setPreprocessed changes it.
        this.isPreprocessed = false;
    }

    /**
     * Constructor with arguments.
     *
     * @param content file content.
     */
    public PreprocessedFile(String content) {
        // Treats the content as having no extern "C"; the flag has no setter, so it stays false.
        this(false, content);
    }

    public boolean getHasExternC() {
        return hasExternC;
    }

    public String getFileContent() {
        return fileContent;
    }

    /**
     * Replaces the content without touching isPreprocessed.
     */
    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public void setOriginalFilePath(String originalFilePath) {
        this.originalFilePath = originalFilePath;
    }

    public String getModifiedFilePath() {
        return modifiedFilePath;
    }

    public void setModifiedFilePath(String modifiedFilePath) {
        this.modifiedFilePath = modifiedFilePath;
    }

    public boolean isPreprocessed() {
        return isPreprocessed;
    }

    public void setPreprocessed(boolean isPreprocessed) {
        this.isPreprocessed = isPreprocessed;
    }

    public String getOriginalFileContent() {
        return originalFileContent;
    }

    public void setOriginalFileContent(String originalFileContent) {
        this.originalFileContent = originalFileContent;
    }

    public List<String> getOriginalFileLines() {
        return originalFileLines;
    }

    public void setOriginalFileLines(List<String> originalFileLines) {
        this.originalFileLines = originalFileLines;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public String getLineBreak() {
        return lineBreak;
    }

    public void setLineBreak(String lineBreak) {
        this.lineBreak = lineBreak;
    }
}
