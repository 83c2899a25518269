/*
 * Abstract base for the plugin's actions that only forwards each constructor to AnAction, so
 * subclasses such as the login actions just implement actionPerformed.
 */
package com.huawei.toolkit.action;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.NlsActions;

import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MyAnAction extends AnAction {
    public MyAnAction() {
        super();
    }

    public MyAnAction(@Nullable @NlsActions.ActionText String text) {
        // Text-only form: description and icon are left null.
        super(text, null, null);
    }

    public MyAnAction(@Nullable @NlsActions.ActionText String text,
        @Nullable @NlsActions.ActionDescription String description,
        @Nullable Icon icon) {
        super(text, description, icon);
    }

    public MyAnAction(@NotNull Supplier<@NlsActions.ActionText String> dynamicText, @Nullable Icon icon) {
        super(dynamicText, icon);
    }
}
