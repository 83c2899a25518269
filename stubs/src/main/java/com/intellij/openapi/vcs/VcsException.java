// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.VcsException: a version control operation failed.
package com.intellij.openapi.vcs;

public class VcsException extends Exception {
    public VcsException(String message) {
        super(message);
    }

    public VcsException(Throwable cause) {
        super(cause);
    }
}
