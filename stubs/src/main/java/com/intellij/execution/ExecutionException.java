// Stand-in for the IntelliJ Platform's com.intellij.execution.ExecutionException: a process could not be run.
package com.intellij.execution;

public class ExecutionException extends Exception {
    public ExecutionException(String message) {
        super(message);
    }

    public ExecutionException(Throwable cause) {
        super(cause);
    }
}
