/*
 * Project-level service contract: getInstance looks up the implementation registered for the
 * project, and the contract exposes a single stop method.
 */
package com.huawei.snap.chat.ut;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface CommonChatManager {
    @NotNull
    static CommonChatManager getInstance(@NotNull Project project) {
        return project.getService(CommonChatManager.class);
    }

    void stop();
}
