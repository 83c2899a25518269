// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.NlsContexts: holders of the UI text annotations.
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NlsContexts {
    private NlsContexts() {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface ConfigurableName {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface NotificationContent {
    }
}
