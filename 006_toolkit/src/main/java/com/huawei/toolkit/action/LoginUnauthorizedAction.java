/*
 * Action that opens the page held in CommonConstants.IAM_AUTHORIZATION_URL in the user's browser;
 * it keeps no state and only passes its label to the base constructor.
 */
package com.huawei.toolkit.action;

import com.huawei.toolkit.constants.CommonConstants;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoginUnauthorizedAction extends MyAnAction {
    public LoginUnauthorizedAction(@Nullable String text) {
        super(text);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        BrowserUtil.browse(CommonConstants.IAM_AUTHORIZATION_URL);
    }

}
