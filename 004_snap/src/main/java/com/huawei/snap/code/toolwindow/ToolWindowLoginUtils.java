/*
 * Static helpers linking the plugin to the login state and to its tool window. loginListener
 * subscribes to the LoginService stream of login infos, copies each one's user name, id and domain
 * id back into LoginService on the event thread, and reports LOGIN or LOGOUT; the subscription is
 * disposed together with the project. getToolWindow looks up the same tool window id the focus
 * listener uses, returning null for a disposed project.
 */
package com.huawei.snap.code.toolwindow;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import io.reactivex.rxjava3.disposables.Disposable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolWindowLoginUtils {

    private static final Logger log = LoggerFactory.getLogger(ToolWindowLoginUtils.class);

    public static void loginListener(@NotNull Project project) {
        try {
            // Every emitted login info updates the stored user fields and the plugin status, until
            // the project is disposed.
            Disposable subscription = LoginService.getInstance().getLoginInfos().subscribe((Object obj) -> {
                // The cast assumes each emitted item is a LoginInfo; any other type would throw
                // ClassCastException inside the subscriber.
                final LoginInfo userInfo = (LoginInfo) obj;
                UiUtils.invokeOnEdt(() -> {
                    // The project may close between the emission and this deferred run, in which
                    // case the update is dropped.
                    if (project.isDisposed()) {
                        return;
                    }
                    LoginService.getInstance().setUserName(userInfo.getUserName());
                    LoginService.getInstance().setUserId(userInfo.getId());
                    LoginService.getInstance().setDomainId(userInfo.getDomainId());
                    // isLogin alone picks the status: true reports LOGIN, false reports LOGOUT.
                    LoginStatusChangedHandler.handleLoginStatusChanged(
                            userInfo.isLogin() ? PluginStatus.LOGIN : PluginStatus.LOGOUT);
                });
            });
            // Ties the subscription's lifetime to the project, so no callbacks stay registered
            // after it closes.
            Disposer.register(project, subscription::dispose);
        } catch (Exception e) {
            // A failure while subscribing is only logged by its message, and the project is then
            // left without a login listener.
            log.error(e.getMessage());
        }
    }

    @Nullable
    public static ToolWindow getToolWindow(@NotNull Project project) {
        if (project.isDisposed()) {
            return null;
        }

        ToolWindowManager instance = ToolWindowManager.getInstance(project);
        if (instance == null) {
            return null;
        }
        return instance.getToolWindow("huawei.codespiritToolWindow");
    }
}
