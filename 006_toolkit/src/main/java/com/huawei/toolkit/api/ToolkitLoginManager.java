package com.huawei.toolkit.api;

import com.huawei.toolkit.api.domain.LoginInfo;

import io.reactivex.rxjava3.core.Observable;

/**
 * 登录管理：登录状态流与登出
 */
public interface ToolkitLoginManager {
    /**
     * 登录状态流，订阅后先收到当前状态
     *
     * @return Observable
     */
    Observable<LoginInfo> getLoginInfos();

    /**
     * 登出
     */
    void logout();
}
