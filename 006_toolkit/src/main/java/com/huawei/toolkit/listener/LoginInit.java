/*
 * Runs when a project opens, as an IntelliJ startup activity allowed during indexing. It sets up
 * notification groups, then performs a one-time data migration tracked by a flag in
 * HcsToolkitLoginState. It then starts auto-login through LoginService, or through both HCS
 * services when the HCS build flag is set.
 */
package com.huawei.toolkit.listener;

import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.notification.NotificationGroups;
import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.HcsThirdService;
import com.huawei.toolkit.service.LoginService;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: init login
 */
public class LoginInit implements StartupActivity.DumbAware {
    private static final Logger log = LoggerFactory.getLogger(LoginInit.class);
    
    @Override
    public void runActivity(@NotNull Project project) {
        log.info("Start auto login by LoginInit");
        // Runs first, so the groups are set up before the migration and auto-login steps below.
        NotificationGroups.init();
        // Migration finishes before any auto-login call starts, since both run in order on this
        // thread.
        refreshToolkitSettings();
        if (!CommonConstants.IS_PLUGIN_HCS) {
            LoginService.getInstance().autoLogin();
        } else {
            // In HCS mode both services try auto-login, unlike logout, which picks one by the
            // third-party flag.
            HcsService.getInstance().autoLogin();
            HcsThirdService.getInstance().autoLogin();
        }
    }
    
    /**
     * 数据迁移仅执行一次，完成后记录迁移标记
     */
    private void refreshToolkitSettings() {
        // The check runs on every project open; after the flag is set, later opens skip migration.
        if (!HcsToolkitLoginState.getInstance().isDataMigration()) {
            HcsHelper.dataMigration();
            // Set only after dataMigration returns. If it throws, the flag stays false and
            // migration runs again next time.
            HcsToolkitLoginState.getInstance().setDataMigration(true);
        }
    }
}
