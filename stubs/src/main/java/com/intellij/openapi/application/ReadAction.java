// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ReadAction: runs a computation under the read lock (no lock here).
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class ReadAction {
    private ReadAction() {
    }

    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }
}
