// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupManagerListener: told when the active completion popup changes.
package com.intellij.codeInsight.lookup;

import com.intellij.util.messages.Topic;

public interface LookupManagerListener {
    Topic<LookupManagerListener> TOPIC = new Topic<>(LookupManagerListener.class);

    void activeLookupChanged(Lookup oldLookup, Lookup newLookup);
}
