/*
 * Application-level service that generates code from a submitted completion request, streams
 * reformatted completions to a Flow subscriber, and supplies postprocessing parameters. Its
 * default method decides how to tell the user that their login has expired, based on how the
 * request was triggered.
 */
package com.huawei.snap.code.completions;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.code.completions.model.SubmitCompletionRequest;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;

import java.util.Map;
import java.util.concurrent.Flow;

/**
 * 生成代码服务
 */
public interface GenerateService {
    /**
     * Resolved from the IntelliJ application's service container, so one instance serves all
     * projects.
     */
    static GenerateService getInstance() {
        return ApplicationManager.getApplication().getService(GenerateService.class);
    }

    /**
     * 生成代码
     *
     * @param editor           编辑器
     * @param request          请求
     * @param originalRequest  原请求
     * @param responseConsumer 结果订阅者
     * @param params           流式参数
     */
    void generateCode(Editor editor, SubmitCompletionRequest request, EditorRequest originalRequest,
                      Flow.Subscriber<ReformatCompletion> responseConsumer, ChatInStreamParameters params);


    Map<String, Object> buildPostprocessParameterMapping();

    default void showLoginTip(EditorRequest editorRequest, String title) {

        NotificationAction notificationAction = LoginStatusChangedHandler.getNotificationAction(editorRequest.getProject(),
                title);
        // A proactively triggered request always gets the plain login tip. Otherwise the closable
        // tip list is shown only while the persisted shouldTip setting is true, and nothing is
        // shown when it is false.
        if (editorRequest.getProactivelyTrigger()) {
            LoginService.getInstance().showLoginTip(editorRequest.getProject(),
                    I18nBundle.message("login.chat.expire.tip.info"), notificationAction);
        } else {
            if (CodeElfPersistentState.getInstance().shouldTip) {
                LoginService.getInstance().showLoginTipListWithClose(editorRequest.getProject(),
                        I18nBundle.message("login.chat.expire.tip.info"), notificationAction);
            }
        }
    }
}
