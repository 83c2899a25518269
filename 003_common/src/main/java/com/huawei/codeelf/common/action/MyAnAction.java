/*
 * Abstract base for plugin actions that passes each constructor form straight to AnAction: no
 * text, fixed text, text with description and icon, or text from a supplier.
 */
package com.huawei.codeelf.common.action;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.NlsActions;

import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MyAnAction extends AnAction {
    public MyAnAction() {}

    public MyAnAction(@Nullable @NlsActions.ActionText String text) {
        // The description and icon are passed as null, so an action built this way has text only.
        super(text, (String)null, (Icon)null);
    }

    public MyAnAction(@Nullable @NlsActions.ActionText String text, @Nullable @NlsActions.ActionDescription String description, @Nullable Icon icon) {
        super(text, description, icon);
    }

    public MyAnAction(@NotNull Supplier<@NlsActions.ActionText String> dynamicText, @Nullable Icon icon) {
        super(dynamicText, icon);
    }
}
