/*
 * Application-level persisted state in PromptGPTsPersistentState.xml. It holds prompt GPT and task
 * listing info as plain strings, a personal prompt map string, the last selected GPT and a
 * first-installation flag. getState returns this object, so current field values are what the
 * platform saves. loadState copies saved values over the defaults, so a field absent from the file
 * keeps its initializer.
 */
package com.huawei.snap.chat.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
        name = "com.huawei.snap.chat.settings.PromptGPTsPersistentState",
        storages = @Storage("PromptGPTsPersistentState.xml")
)

public class PromptGPTsPersistentState implements PersistentStateComponent<PromptGPTsPersistentState> {
    /**
     * Public field, so the XML serializer stores it along with the bean properties; it is true on
     * a fresh state until something sets it to false.
     */
    public boolean isFirstInstallation = true;
    private String promptGPTsListInfo = "";
    /**
     * It has no initializer, unlike the other strings, so its getter returns null until it is set
     * or loaded.
     */
    private String promptTasksListInfo;
    private String personalPromptMapInfo = "";
    private String lastSelectGPT = "";

    public static PromptGPTsPersistentState getInstance() {
        return ApplicationManager.getApplication().getService(PromptGPTsPersistentState.class);
    }

    public @Nullable PromptGPTsPersistentState getState() {
        return this;
    }

    public void loadState(@NotNull PromptGPTsPersistentState state) {
        // Copies the loaded bean's properties onto this shared instance instead of replacing it,
        // so references obtained through getInstance stay valid.
        XmlSerializerUtil.copyBean(state, this);
    }

    public String getPromptGPTsListInfo() {
        return this.promptGPTsListInfo;
    }

    public void setPromptGPTsListInfo(String promptGPTsListInfo) {
        this.promptGPTsListInfo = promptGPTsListInfo;
    }

    public String getPromptTasksListInfo() {
        return promptTasksListInfo;
    }

    public void setPromptTasksListInfo(String promptTasksListInfo) {
        this.promptTasksListInfo = promptTasksListInfo;
    }

    public String getPersonalPromptMapInfo() {
        return this.personalPromptMapInfo;
    }

    public void setPersonalPromptMapInfo(String personalPromptMapInfo) {
        this.personalPromptMapInfo = personalPromptMapInfo;
    }

    public String getLastSelectGPT() {
        return this.lastSelectGPT;
    }

    public void setLastSelectGPT(String lastSelectGPT) {
        this.lastSelectGPT = lastSelectGPT;
    }
}
