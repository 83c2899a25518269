// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.CommitContext: data shared by the handlers of one commit.
package com.intellij.openapi.vcs.changes;

public class CommitContext {
}
