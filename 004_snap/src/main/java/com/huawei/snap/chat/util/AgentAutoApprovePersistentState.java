/*
 * Application-level persistent component holding a string-to-string map that the platform saves to
 * and restores from AutoApprovePersistentState.xml. getState hands the platform the instance
 * itself to serialize, and loadState copies restored fields into this instance. getInstance and
 * loadState both replace a null map with an empty ConcurrentHashMap, so the map is non-null after
 * either runs.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Agent对话的自动审批状态
 *
 */
@State(
    name = "com.huawei.snap.chat.util.AgentAutoApprovePersistentState",
    storages = @Storage("AutoApprovePersistentState.xml")
)
public class AgentAutoApprovePersistentState
    implements PersistentStateComponent<AgentAutoApprovePersistentState> {
    private ConcurrentHashMap<String, String> stateValue;

    public static AgentAutoApprovePersistentState getInstance() {
        AgentAutoApprovePersistentState instance = ApplicationManager
            .getApplication()
            .getService(AgentAutoApprovePersistentState.class);
        if (instance.stateValue == null) {
            instance.stateValue = new ConcurrentHashMap<>();
        }
        return instance;
    }

    @Override
    @Nullable
    public AgentAutoApprovePersistentState getState() {
        // Returning this means the live map, including unsaved changes made through getStateValue,
        // is what gets serialized.
        return this;
    }

    @Override
    public void loadState(@NotNull AgentAutoApprovePersistentState state) {
        // copyBean copies the restored bean's fields onto this instance, so existing references to
        // the service stay valid.
        XmlSerializerUtil.copyBean(state, this);
        if (stateValue == null) {
            stateValue = new ConcurrentHashMap<>();
        }
    }

    public ConcurrentHashMap<String, String> getStateValue() {
        return stateValue;
    }

    public void setStateValue(ConcurrentHashMap<String, String> stateValue) {
        // Replaces the map reference that getState will serialize; a null passed here is only
        // replaced on the next getInstance or loadState.
        this.stateValue = stateValue;
    }
}
