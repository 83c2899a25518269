/*
 * Describes one text edit: a range to replace, the new text, and an optional URI naming the
 * target. SarifUtils maps each action to a SARIF Replacement, and a null URI makes
 * fixOptionToSarifFix use the owning FixOption's URI instead.
 */
package com.huawei.codebot.framework.model.fix;

public class FixAction {
    private FixRange range;
    private String newText;
    private String uri;
    
    public FixAction(FixRange range, String newText) {
        this.range = range;
        this.newText = newText;
        this.uri = null;
    }

    public FixAction(FixRange range, String newText, String uri) {
        this.range = range;
        this.newText = newText;
        this.uri = uri;
    }

    public FixRange getRange() {
        return range;
    }

    public void setRange(FixRange range) {
        this.range = range;
    }

    public String getNewText() {
        return newText;
    }

    public void setNewText(String newText) {
        this.newText = newText;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
