// Stand-in for the IntelliJ Platform's com.intellij.util.TimeoutUtil: sleeping without checked exceptions.
package com.intellij.util;

public final class TimeoutUtil {
    private TimeoutUtil() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
