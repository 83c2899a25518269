// Stand-in for the IntelliJ Platform's com.intellij.DynamicBundle: a message bundle in the IDE's language.
package com.intellij;

import java.util.Locale;

public class DynamicBundle extends AbstractBundle {
    public DynamicBundle(String pathToBundle) {
        super(pathToBundle);
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }
}
