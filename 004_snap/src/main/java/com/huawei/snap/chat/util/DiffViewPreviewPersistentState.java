/*
 * Application-level setting that the platform saves to DiffViewPreviewPersistentState.xml.
 * AgentDiffUtil parses stateValue to decide whether to preview diffs.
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
 * 智能体修改文件前是否预览差异（{"diffViewPreview": true/false}）
 */
@State(name = "com.huawei.snap.chat.util.DiffViewPreviewPersistentState",
        storages = @Storage("DiffViewPreviewPersistentState.xml"))
public class DiffViewPreviewPersistentState implements PersistentStateComponent<DiffViewPreviewPersistentState> {
    /**
     * 状态值（JSON文本）
     */
    public String stateValue;

    public static DiffViewPreviewPersistentState getInstance() {
        return ApplicationManager.getApplication().getService(DiffViewPreviewPersistentState.class);
    }

    @Override
    @Nullable
    public DiffViewPreviewPersistentState getState() {
        // Returning this instance makes the platform save the current stateValue field.
        return this;
    }

    @Override
    public void loadState(@NotNull DiffViewPreviewPersistentState state) {
        // Copies the loaded fields into this instance, so callers already holding the service see
        // the saved value.
        XmlSerializerUtil.copyBean(state, this);
    }
}
