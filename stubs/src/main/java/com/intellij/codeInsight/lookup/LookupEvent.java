// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupEvent: an event of a completion popup.
package com.intellij.codeInsight.lookup;

public class LookupEvent extends java.util.EventObject {
    private final boolean canceledExplicitly;

    public LookupEvent(Lookup lookup, boolean canceledExplicitly) {
        super(lookup);
        this.canceledExplicitly = canceledExplicitly;
    }

    public boolean isCanceledExplicitly() {
        return canceledExplicitly;
    }
}
