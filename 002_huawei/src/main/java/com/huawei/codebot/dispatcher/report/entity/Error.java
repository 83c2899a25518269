/*
 * Report entry for one finding: checker name, description, file, a merge key, and an ordered list
 * of events, which BaseInfo.addError fills with one event per defect.
 */
package com.huawei.codebot.dispatcher.report.entity;

import java.util.ArrayList;
import java.util.List;

public class Error {

    private String checker;

    private String description;

    private String file;

    private String mergeKey;

    /**
     * Starts empty and non-null, so callers can add to getEvents() directly; setEvents replaces
     * the list object itself rather than copying into it.
     */
    private List<Event> events = new ArrayList<Event>();

    public void setChecker(String checker) {
        this.checker = checker;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public List<Event> getEvents() {
        return events;
    }

    public String getChecker() {
        return checker;
    }

    public String getDescription() {
        return description;
    }

    public String getFile() {
        return file;
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }
}
