/*
 * Keeps one application-wide string setting that the IDE saves to and restores from
 * CodeBaseAutoUpdate.xml. getInstance returns the registered service, which acts as its own saved
 * state.
 */
package com.huawei.snap.codebasecore.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
        name = "com.huawei.snap.codebasecore.util.CodeBaseAutoUpdate",
        storages = @Storage("CodeBaseAutoUpdate.xml")
)
public class CodeBaseAutoUpdate implements PersistentStateComponent<CodeBaseAutoUpdate> {
    /**
     * Null until it is assigned or restored from the file; the IDE serializer writes public
     * fields, so this value is saved.
     */
    public String codebaseAutoUpdateEnable;

    public static CodeBaseAutoUpdate getInstance() {
        return ApplicationManager.getApplication().getService(CodeBaseAutoUpdate.class);
    }

    @Override
    @Nullable
    public CodeBaseAutoUpdate getState() {
        // Returning the component itself makes its public fields the saved state.
        return this;
    }

    @Override
    public void loadState(@NotNull CodeBaseAutoUpdate codeBaseState) {
        // Copies the restored fields onto the registered service, so callers of getInstance see
        // the loaded values.
        XmlSerializerUtil.copyBean(codeBaseState, this);
    }
}
