/*
 * Builds one ReviewCheckinHandler for each commit panel, passing it the panel's project and the
 * panel itself; the commit context is not used.
 */
package com.huawei.snap.chat.vcs.checkin;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;

import org.jetbrains.annotations.NotNull;

public class ReviewCheckinHandlerFactory extends CheckinHandlerFactory {

    @NotNull
    public CheckinHandler createHandler(@NotNull CheckinProjectPanel panel, @NotNull CommitContext commitContext) {
        return new ReviewCheckinHandler(panel.getProject(), panel);
    }
}
