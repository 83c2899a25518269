/*
 * Runs when a project opens, even during indexing, to build the toolkit platform API (the HCS
 * variant when VersionUtil.isHcs() is true), publish it through the shared
 * ToolkitPlatformApiServer, and subscribe on the event dispatch thread to the login manager's
 * login infos. A login event stores the user in LoginService and signals LOGIN. It then refreshes
 * agent config, agent details and context usage, and initialises the project's code base index. A
 * logout event clears the login flag and signals LOGOUT.
 */
package com.huawei.snap.chat.toolkit;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.login.ToolkitPlatformApiServer;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.service.PluginConfigService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.settings.PromptGPTsPersistentState;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.codebasecore.service.CodeBaseIndexManager;
import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.ToolkitPlatformApi;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.impl.BaseToolkitPlatformApi;
import com.huawei.toolkit.impl.HcsBaseToolkitPlatformApi;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolKitPlatformListener implements StartupActivity.DumbAware {

    private static final Logger log = LoggerFactory.getLogger(ToolKitPlatformListener.class);

    private ToolkitPlatformApi toolkitPlatformApi;

    private ToolkitLoginManager toolkitLoginManager;

    public ToolKitPlatformListener() {
        log.info("ToolKitPlatformListener init");
    }

    @Override
    public synchronized void runActivity(@NotNull Project project) {
        try {
            toolkitPlatformApi = VersionUtil.isHcs() ? new HcsBaseToolkitPlatformApi("") : new BaseToolkitPlatformApi("");
            toolkitLoginManager = toolkitPlatformApi.getLoginManager();
            // The API is registered before the subscription starts, so it is in place when any
            // login event is handled.
            ToolkitPlatformApiServer.getInstance().setToolkitPlatformApi(toolkitPlatformApi);
            loginManager(project);
        } catch (Exception e) {
            log.error("toolkitPlatformApi init error: " + e.getMessage());
        }
    }

    private void loginManager(Project project) {
        try {
            // The local copy keeps the callback on the manager built by this call, even if a later
            // runActivity replaces the field.
            ToolkitLoginManager manager = toolkitLoginManager;
            // The catch below only covers scheduling; the subscription and its callback run later,
            // outside this try.
            ApplicationManager.getApplication().invokeLater(() -> {
                manager.getLoginInfos().subscribe(baseLoginInfo -> {
                    // The cast passes null through, so the null check still works; a null event is
                    // ignored.
                    LoginInfo loginInfo = (LoginInfo) baseLoginInfo;
                    if (Objects.isNull(loginInfo)) {
                        return;
                    }
                    if (loginInfo.isLogin()) {
                        log.info("[Login] User {} log in.", loginInfo.getUserName());
                        // The user is stored before the refreshes, so LoginService already holds
                        // the new user when they start.
                        handleUserInfo(loginInfo);
                        refreshAgentConfig();
                        refreshAgentsDetail(project);
                        getContextUsage();
                        // 识别到用户登录，触发标准代码索引初始化
                        CodeBaseIndexManager.getInstance(project).init();
                    } else {
                        log.info("[Login] User log out.");
                        // Only the login flag is reset; the user name, id and domain id keep their
                        // last login values.
                        LoginService.getInstance().setLogin(loginInfo.isLogin());
                        LoginStatusChangedHandler.handleLoginStatusChanged(PluginStatus.LOGOUT);
                    }
                });
            });
        } catch (Exception e) {
            log.error("toolkitPlatformApi init error: ", e);
        }
    }

    private void handleUserInfo(LoginInfo loginInfo) {
        LoginService.getInstance().setLogin(loginInfo.isLogin());
        LoginService.getInstance().setUserName(loginInfo.getUserName());
        LoginService.getInstance().setUserId(loginInfo.getId());
        LoginService.getInstance().setDomainId(loginInfo.getDomainId());
        LoginStatusChangedHandler.handleLoginStatusChanged(PluginStatus.LOGIN);
    }

    private void getContextUsage() {
        // This uses ProjectUtils.getCurrentProject() on the calling thread, not the subscribing
        // project, and the request then runs on a pooled thread.
        Project project = ProjectUtils.getCurrentProject();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            ChatMessageService.getInstance().getContextUsage(project);
        });
    }

    private void refreshAgentConfig() {
        Project project = ProjectUtils.getCurrentProject();
        ApplicationManager.getApplication().executeOnPooledThread(()->{
            // If no policy bundle comes back, the length limits stay unchanged.
            PolicyCenterService.initPolicyBundleData(project)
                .ifPresent(policyBundleResponse->{
                    PluginConfigService.initLengthLimit(policyBundleResponse);
                });
        });
    }

    private static void refreshAgentsDetail(@NotNull Project curProject) {
        // Both calls pass true unless PromptGPTsPersistentState marks this as the first
        // installation.
        PromptGPTsUtil.refreshGPTs(curProject, !PromptGPTsPersistentState.getInstance().isFirstInstallation, false);
        PromptGPTsUtil.refreshAgentDetailInfo(curProject, !PromptGPTsPersistentState.getInstance().isFirstInstallation, "InLineChat", "InLineChat");
        // InLineChat agent info goes to every open project, not only the one that subscribed.
        Arrays.stream(ProjectManager.getInstance().getOpenProjects()).forEach(project -> ChatMessageUtil.returnAgentInfo(project, "InLineChat",  true));
    }
}
