// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.ExtensionPointName: the name of an extension point.
package com.intellij.openapi.extensions;

import com.intellij.openapi.diagnostic.Logger;
import java.util.List;
import java.util.function.Predicate;

import com.intellij.openapi.application.ApplicationManager;

/**
 * Resolves extensions through the application's extension area; findFirstSafe returns the first
 * match, logging and skipping runtime failures, or null.
 */
public class ExtensionPointName<T> {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("extensions");

    private final String name;

    public ExtensionPointName(String name) {
        this.name = name;
    }

    public static <T> ExtensionPointName<T> create(String name) {
        return new ExtensionPointName<>(name);
    }

    public String getName() {
        return name;
    }

    public List<T> getExtensionList() {
        return ApplicationManager.getApplication().getExtensionArea().getExtensionPoint(this).getExtensionList();
    }

    /** The first extension that matches; an extension that throws is logged and skipped. */
    public T findFirstSafe(Predicate<? super T> predicate) {
        for (T extension : getExtensionList()) {
            try {
                if (predicate.test(extension)) {
                    return extension;
                }
            } catch (RuntimeException e) {
                LOG.log(java.util.logging.Level.WARNING, "extension " + extension + " failed", e);
            }
        }
        return null;
    }
}
