/*
 * Application-wide persistent component stored in CodeMateStoryToCodeState.xml. It keeps a
 * first-use flag, the last used version and the selected requirement source. getState returns the
 * live instance for saving, and loadState copies stored values onto it.
 */
package com.huawei.codeelf.common.state;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * desc: StoryToCodePersistentState.
 */
@State(
        name = "com.huawei.snap.chat.state.StoryToCodePersistentState",
        storages = @Storage("CodeMateStoryToCodeState.xml")
)
@Service
public final class StoryToCodePersistentState implements PersistentStateComponent<StoryToCodePersistentState> {
    public boolean isFirstUse = true;
    /**
     * Stays null until set by a caller or loaded from stored state.
     */
    public String lastUseVersion;

    public String selectedReqSource;
    public static StoryToCodePersistentState getInstance() {
        return ApplicationManager.getApplication().getService(StoryToCodePersistentState.class);
    }

    @Override
    @NotNull
    public StoryToCodePersistentState getState() {
        // Returning this means the current public field values are what gets saved.
        return this;
    }

    @Override
    public void loadState(@NotNull StoryToCodePersistentState state) {
        // Copies into this instance so that references already obtained through getInstance stay
        // current.
        XmlSerializerUtil.copyBean(state, this);
    }
}
