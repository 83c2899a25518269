/*
 * One located occurrence inside an Error: line, column, description, an optional tag, a
 * SourceLocation, a main flag and a list of fix suggestion strings. BaseInfo.addError sets line,
 * column, description and location, and leaves tag, main and fix suggestions at their defaults.
 */
package com.huawei.codebot.dispatcher.report.entity;

import java.util.ArrayList;
import java.util.List;

public class Event {

    private String tag;

    private SourceLocation sourceLocation;

    private String description;

    private int line;

    private int column;

    /**
     * Defaults to true, so an event counts as the main one unless setMain(false) is called.
     */
    private boolean main = true;

    /**
     * Starts as an empty list rather than null; setFixSuggestion swaps in the caller's list
     * object.
     */
    private List<String> fixSuggestion = new ArrayList<String>();

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSourceLocation(SourceLocation sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public void setFixSuggestion(List<String> fixSuggestion) {
        this.fixSuggestion = fixSuggestion;
    }

    public String getTag() {
        return tag;
    }

    public SourceLocation getSourceLocation() {
        return sourceLocation;
    }

    public String getDescription() {
        return description;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public boolean isMain() {
        return main;
    }

    public List<String> getFixSuggestion() {
        return fixSuggestion;
    }
}
