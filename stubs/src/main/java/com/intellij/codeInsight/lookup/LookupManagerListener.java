// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupManagerListener: told when the active completion popup changes.
package com.intellij.codeInsight.lookup;

public interface LookupManagerListener {
    void activeLookupChanged(Lookup oldLookup, Lookup newLookup);
}
