// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.checkin.CheckinHandlerFactory: makes the before-commit handler of a commit.
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.CommitContext;

public abstract class CheckinHandlerFactory {
    public abstract CheckinHandler createHandler(CheckinProjectPanel panel, CommitContext commitContext);
}
