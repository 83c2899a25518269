// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupEx: a completion popup's extended interface.
package com.intellij.codeInsight.lookup;

public interface LookupEx extends Lookup {
    void removeLookupListener(LookupListener listener);
}
