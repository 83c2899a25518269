/*
 * Stores and reads the IAM tenant, user name and password as three separate password-store entries
 * through TokenHelper, each under its own key.
 */
package com.huawei.toolkit.helper;

/**
 * IAM 用户登录信息的保存与读取
 */
public class IamLoginHelper {
    private static final String TENANT_KEY = "iam.tenant";

    private static final String USER_KEY = "iam.user";

    private static final String PASSWORD_KEY = "iam.password";

    /**
     * 保存 IAM 登录信息
     *
     * @param tenantName 租户（账号）名
     * @param username IAM 用户名
     * @param password 密码
     */
    public static void saveIamConfigInfo(String tenantName, String username, String password) {
        // Each value is saved on its own; an empty value deletes its entry, and the getters then
        // return "".
        TokenHelper.save(TENANT_KEY, tenantName);
        TokenHelper.save(USER_KEY, username);
        TokenHelper.save(PASSWORD_KEY, password);
    }

    public static String getTenantName() {
        return TokenHelper.read(TENANT_KEY);
    }

    public static String getUsername() {
        return TokenHelper.read(USER_KEY);
    }

    public static String getPassword() {
        return TokenHelper.read(PASSWORD_KEY);
    }
}
