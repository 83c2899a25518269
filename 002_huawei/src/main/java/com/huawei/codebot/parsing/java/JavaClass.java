/*
 * Mutable holder for one Java source file and its parse result, filled through setters. Nothing
 * here ties content, lines and compilation unit together. Callers must set them consistently, and
 * a field left unset reads as null.
 */
package com.huawei.codebot.parsing.java;

import org.eclipse.jdt.core.dom.CompilationUnit;

import java.nio.charset.Charset;
import java.util.List;

/**
 * One parsed Java source file: its path, content and lines as read in its detected charset, its
 * line break and the JDT compilation unit built from the content.
 */
public class JavaClass {
    private String filePath;

    private String fileContent;

    /**
     * The caller's list is stored as is, not copied, so later changes to that list show through
     * this object.
     */
    private List<String> fileLines;

    /**
     * JDT AST built from fileContent; nothing here rebuilds it when the content is replaced.
     */
    private CompilationUnit compilationUnit;

    /**
     * Line separator text found in the file, kept so lines can be joined back with the same break.
     */
    private String lineBreak;

    /**
     * Charset the content was decoded with, for writing the file back in the same encoding.
     */
    private Charset charset;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public List<String> getFileLines() {
        return fileLines;
    }

    public void setFileLines(List<String> fileLines) {
        this.fileLines = fileLines;
    }

    public CompilationUnit getCompilationUnit() {
        return compilationUnit;
    }

    public void setCompilationUnit(CompilationUnit compilationUnit) {
        this.compilationUnit = compilationUnit;
    }

    public String getLineBreak() {
        return lineBreak;
    }

    public void setLineBreak(String lineBreak) {
        this.lineBreak = lineBreak;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }
}
