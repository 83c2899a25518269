// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupListener: told about a completion popup.
package com.intellij.codeInsight.lookup;

public interface LookupListener extends java.util.EventListener {
    default void lookupShown(LookupEvent event) {
    }

    default void currentItemChanged(LookupEvent event) {
    }

    default boolean beforeItemSelected(LookupEvent event) {
        return true;
    }

    default void itemSelected(LookupEvent event) {
    }

    default void lookupCanceled(LookupEvent event) {
    }

    default void focusDegreeChanged() {
    }

    default void uiRefreshed() {
    }
}
