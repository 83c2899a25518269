/*
 * Keeps the codebase settings as one JSON string, stateValue, in
 * CodebaseConfigPersistentState.xml. It is an application-level platform service, so all projects
 * share it. getState hands the instance itself to the platform for saving, and loadState copies
 * saved values back into it.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 代码库配置持久化信息
 *
 */
@State(name = "com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState",
        storages = @Storage("CodebaseConfigPersistentState.xml"))
public class CodebaseConfigPersistentState implements PersistentStateComponent<CodebaseConfigPersistentState> {

    /**
     * 状态值
     */
    public String stateValue;

    /**
     * 获取当前xml持久化文件
     *
     * @return 当前xml持久化文件
     */
    public static CodebaseConfigPersistentState getInstance() {
        // One service instance serves the whole application, so every project reads and writes the
        // same stateValue.
        return ApplicationManager.getApplication().getService(CodebaseConfigPersistentState.class);
    }

    /**
     * 获取当前状态
     *
     * @return 当前状态
     */
    @Override
    @Nullable
    public CodebaseConfigPersistentState getState() {
        // Returning this means whatever stateValue holds when the platform saves is what goes to
        // the XML file.
        return this;
    }

    /**
     * 加载当前xml持久化文件
     *
     * @param state 持久化文件
     */
    @Override
    public void loadState(@NotNull CodebaseConfigPersistentState state) {
        // copyBean copies the loaded fields into this service instance, so callers holding it see
        // the stored value.
        XmlSerializerUtil.copyBean(state, this);
    }
}
