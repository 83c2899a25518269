/*
 * Asks the user to agree to the privacy statement and records the answer in ToolkitLoginState,
 * through one shared instance. Once agreement is stored, later calls return without a dialog.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.Messages;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 隐私声明：登录前须同意一次，同意后记入登录状态
 */
public class PrivacyStatementService {
    private static final PrivacyStatementService INSTANCE = new PrivacyStatementService();

    public static PrivacyStatementService getInstance() {
        return INSTANCE;
    }

    /**
     * 用户是否同意隐私声明；尚未同意时弹出声明询问
     *
     * @return boolean
     */
    public boolean isAgreeStatement() {
        ToolkitLoginState state = ToolkitLoginState.getInstance();
        if (state.isAgreePrivacyStatement()) {
            return true;
        }
        // Starts at the not-answered option, so a dialog that never sets a value counts as
        // refusal. AtomicInteger lets the lambda run by invokeAndWait write a value that this
        // thread reads afterwards.
        AtomicInteger option = new AtomicInteger(CommonConstants.PRIVACY_STATEMENT_NOT_OPTION);
        ApplicationManager.getApplication().invokeAndWait(() -> option.set(Messages.showYesNoDialog(
            CommonConstants.PRIVACY_STATEMENT_CONTENT, CommonConstants.TOOLKIT_PLATFORM_TITLE,
            CommonConstants.PRIVACY_STATEMENT_AGREE_BTN, "Cancel", null)));
        boolean isAgree = option.get() == CommonConstants.PRIVACY_STATEMENT_AGREE_OPTION;
        // A refusal is stored as well, so the next call finds no agreement and shows the dialog
        // again.
        state.setAgreePrivacyStatement(isAgree);
        return isAgree;
    }
}
