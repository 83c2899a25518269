/*
 * Serves login info and logout for HCS logins. Login info comes from the HcsLoginInfo singleton.
 * Logout is routed to HcsThirdService or HcsService according to the shared HcsToolkitLoginState.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.HcsLoginInfo;
import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.HcsThirdService;
import com.huawei.toolkit.state.HcsToolkitLoginState;

import io.reactivex.rxjava3.core.Observable;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: ToolkitLoginManager 默认实现
 */
@ApiStatus.Internal
public class BaseHcsLoginManager implements ToolkitLoginManager {
    
    private static final Logger log = LoggerFactory.getLogger(BaseHcsLoginManager.class);
    
    @Override
    public Observable<LoginInfo> getLoginInfos() {
        return HcsLoginInfo.getInstance().getLoginInfo();
    }
    
    @Override
    public void logout() {
        // The flag is read on every call, so logout follows whichever mode the state selects at
        // that moment. Only one of the two services is logged out.
        boolean isThird = HcsToolkitLoginState.getInstance().isUseThirdFirst();
        if (isThird) {
            HcsThirdService.getInstance().logout();
        } else {
            HcsService.getInstance().logout();
        }
        // Logged after the chosen logout returns, so no entry is written if it throws.
        log.info("Logout by BaseHcsLoginManager");
    }
}
