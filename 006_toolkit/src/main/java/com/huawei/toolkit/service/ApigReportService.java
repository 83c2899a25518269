/*
 * Builds the report string that login-related clients send in their User-Agent header.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.constants.CommonConstants;

/**
 * API 网关调用上报：生成放入 User-Agent（DevKit-IntelliJ:%s）的上报串
 */
public class ApigReportService {
    private static final ApigReportService INSTANCE = new ApigReportService();

    public static ApigReportService getInstance() {
        return INSTANCE;
    }

    /**
     * 登录相关调用的上报串；没有登录方式（续期）时记为 renew
     *
     * @param loginType 登录方式
     * @return String
     */
    public String getApigReportStringForLogin(LoginType loginType) {
        // A non-null type contributes its enum name, giving "PLATFORM_ID;login=NAME"; a null type
        // gives "PLATFORM_ID;login=renew".
        return String.format("%s;login=%s", CommonConstants.PLATFORM_ID,
            loginType == null ? "renew" : loginType.name());
    }
}
