// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.checkin.CheckinHandler: runs before a commit and may cancel it.
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.vcs.changes.CommitExecutor;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.util.PairConsumer;

public abstract class CheckinHandler {
    /** Whether the commit goes on. */
    public enum ReturnResult { COMMIT, CANCEL, CLOSE_WINDOW }

    public RefreshableOnComponent getBeforeCheckinConfigurationPanel() {
        return null;
    }

    public ReturnResult beforeCheckin(CommitExecutor executor, PairConsumer<Object, Object> additionalDataConsumer) {
        return ReturnResult.COMMIT;
    }
}
