// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.CommitExecutor: a way to commit (commit, commit and push, ...).
package com.intellij.openapi.vcs.changes;

public interface CommitExecutor {
    String getActionText();
}
