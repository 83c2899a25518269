/*
 * Stores a single chat-history string at application level, saved in
 * ChatHistoryPersistentState.xml. getState hands the platform this same instance, so the public
 * field is what gets saved.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Description: 历史记录持久化状态
 */
@State(name = "com.huawei.snap.chat.util.ChatHistoryPersistentState",
        storages = @Storage("ChatHistoryPersistentState.xml"))
public class ChatHistoryPersistentState implements PersistentStateComponent<ChatHistoryPersistentState> {
    // 上次的内容记录
    public String stateValue;

    /**
     * 获取Service
     *
     * @return ChatHistoryPersistentState
     */
    public static ChatHistoryPersistentState getInstance() {
        // One application service instance holds the state for all projects.
        return ApplicationManager.getApplication().getService(ChatHistoryPersistentState.class);
    }

    /**
     * getState
     *
     * @return ChatHistoryPersistentState
     */
    @Nullable
    @Override
    public ChatHistoryPersistentState getState() {
        // Returning this makes the public stateValue field the content that is written to the XML
        // file.
        return this;
    }

    /**
     * loadState
     *
     * @param state 已保存的状态
     */
    @Override
    public void loadState(@NotNull ChatHistoryPersistentState state) {
        // Copies the loaded field values into the live service instance, so references already
        // handed out see the restored value.
        XmlSerializerUtil.copyBean(state, this);
    }
}
