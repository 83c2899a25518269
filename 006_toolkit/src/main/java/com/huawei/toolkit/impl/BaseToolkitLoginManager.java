/*
 * Serves login info and logout for non-HCS logins by forwarding both to the LoginService
 * singleton.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.service.LoginService;

import io.reactivex.rxjava3.core.Observable;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: ToolkitLoginManager 默认实现
 */
@ApiStatus.Internal
public class BaseToolkitLoginManager implements ToolkitLoginManager {
    
    private static final Logger log = LoggerFactory.getLogger(BaseToolkitLoginManager.class);
    
    @Override
    public Observable<LoginInfo> getLoginInfos() {
        // The Observable is returned as LoginService gives it, with no extra operators.
        return LoginService.getInstance().getLoginInfo();
    }
    
    @Override
    public void logout() {
        // The log line below is written only if this logout returns normally.
        LoginService.getInstance().logout();
        log.info("Logout by BaseToolkitLoginManager");
    }
}
