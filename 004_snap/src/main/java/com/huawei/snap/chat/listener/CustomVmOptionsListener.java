/*
 * When the IDE frame is created and the persisted first-installation flag is set, this turns the
 * out-of-process switch off.
 */
package com.huawei.snap.chat.listener;

import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.intellij.ide.AppLifecycleListener;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CustomVmOptionsListener implements AppLifecycleListener {
    @Override
    public void appFrameCreated(@NotNull List<String> commandLineArgs) {
        if (CodeElfPersistentState.getInstance().isFirstInstallationV6) {
            CodeElfPersistentState.getInstance().setOutOfProcessSwitch(false);
            // Clearing the flag makes later starts skip the reset.
            CodeElfPersistentState.getInstance().isFirstInstallationV6 = false;
        }
    }

}
