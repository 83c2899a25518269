package com.huawei.toolkit.bean;

import com.huawei.toolkit.api.domain.LoginInfo;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.ReplaySubject;

/**
 * HCS 登录状态流：HcsService 与 HcsThirdService 发布，BaseHcsLoginManager 提供给插件
 */
public class HcsLoginInfo {
    private static final HcsLoginInfo INSTANCE = new HcsLoginInfo();

    /**
     * Keeps only the latest state, so a new subscriber gets the current one at once.
     */
    private final ReplaySubject<LoginInfo> loginInfoReplaySubject = ReplaySubject.createWithSize(1);

    private HcsLoginInfo() {
    }

    public static HcsLoginInfo getInstance() {
        return INSTANCE;
    }

    /**
     * 发布登录状态
     *
     * @param userInfo 用户信息，未登录时为空用户
     */
    public void addLoginInfo(UserInfo userInfo) {
        loginInfoReplaySubject.onNext(userInfo);
    }

    public Observable<LoginInfo> getLoginInfo() {
        return loginInfoReplaySubject;
    }
}
