/*
 * Keeps an application-wide map from string keys to boolean flags that the IDE saves in
 * CodeBaseSearchState.xml. getInstance returns the registered service, which serves as its own
 * saved state, so every caller reads and changes the same map.
 */
package com.huawei.snap.codebasecore.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "com.huawei.snap.codebasecore.util.CodeBaseSearchState", storages = @Storage("CodeBaseSearchState.xml"))
public class CodeBaseSearchState implements PersistentStateComponent<CodeBaseSearchState> {
    /**
     * Null until assigned or restored from the file, so callers must check for null before reading
     * or adding entries.
     */
    public Map<String, Boolean> codebaseSearchEnable;

    public static CodeBaseSearchState getInstance() {
        return ApplicationManager.getApplication().getService(CodeBaseSearchState.class);
    }

    @Override
    @Nullable
    public CodeBaseSearchState getState() {
        // Exposes this component as the saved state, so changes to the map are saved.
        return this;
    }

    @Override
    public void loadState(@NotNull CodeBaseSearchState codeBaseSearchState) {
        // Copies the restored map reference onto the registered service rather than replacing the
        // service.
        XmlSerializerUtil.copyBean(codeBaseSearchState, this);
    }
}
