/*
 * Groups one described fix as a list of FixAction edits, plus a default URI for actions that carry
 * none of their own.
 */
package com.huawei.codebot.framework.model.fix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FixOption {
    private String description;
    
    private List<FixAction> actions;
    
    private String uri;
    
    public FixOption() {
        this.actions = new ArrayList<>();
    }
    
    public FixOption(String description, List<FixAction> actions, String uri) {
        super();
        this.description = description;
        // Stores the caller's list itself, so later addAction calls change that list, and they
        // throw if the list is unmodifiable.
        this.actions = actions;
        this.uri = uri;
    }
    
    public FixOption(String description, FixAction action, String uri) {
        super();
        this.description = description;
        // Collections.singletonList is immutable, so addAction on an option built this way throws
        // UnsupportedOperationException.
        this.actions = Collections.singletonList(action);
        this.uri = uri;
    }
    
    public String getDescription() {
        return description;
    }

    public List<FixAction> getActions() {
        return actions;
    }
    
    public void addAction(FixAction action) {
       this.actions.add(action);
    }

    public String getUri() {
        return uri;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActions(List<FixAction> actions) {
        this.actions = actions;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
