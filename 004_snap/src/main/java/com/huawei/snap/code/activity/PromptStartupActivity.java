/*
 * Runs once for each opened project as a startup activity that may run while indexes are still
 * being built (DumbAware). It swaps two editor actions for their replacements, then registers a
 * login listener and initializes the develop-behavior and telemetry-accept project services, in
 * that order.
 */
package com.huawei.snap.code.activity;

import com.huawei.snap.code.action.SwappableAction;
import com.huawei.snap.code.listener.LoginListener;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromptStartupActivity implements StartupActivity.DumbAware {

    private static final Logger log = LoggerFactory.getLogger(PromptStartupActivity.class);

    @Override
    public void runActivity(@NotNull Project project) {
        overrideEditorActions();
        LoginListener.addLoginListener(project);
        DevelopBehaviorService.getInstance(project).init();
        CodeHubTelemetryAcceptService.getInstance(project).init();
    }

    private static void overrideEditorActions() {
        // Only the next-word and lookup-item-replace actions are considered. An id with no
        // swappable action (null) or with a disabled one is left as it is.
        Stream.of("EditorNextWord", "EditorChooseLookupItemReplace").forEach(actionId -> {
            SwappableAction swappableAction = SwappableAction.swapFor(actionId);
            if (swappableAction != null && swappableAction.isEnabled()) {
                swappableAction.swap();
                log.debug("override system action:" + actionId);
            }
        });
    }
}
