// Stand-in for the IntelliJ Platform's com.intellij.util.IncorrectOperationException: thrown by a refused PSI change.
package com.intellij.util;

public class IncorrectOperationException extends RuntimeException {
    public IncorrectOperationException() {
    }

    public IncorrectOperationException(String message) {
        super(message);
    }
}
