/*
 * Thin wrapper over the IDE PasswordSafe in which every value is a separate credential entry,
 * named by this subsystem and a key. HcsHelper, IamLoginHelper and AkSkHelper store their secrets
 * through save and read.
 */
package com.huawei.toolkit.helper;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.ide.passwordSafe.PasswordSafe;

import org.apache.commons.lang3.StringUtils;

/**
 * 安全存储：登录令牌及其他登录凭据保存在 IDE 的密码库中
 */
public class TokenHelper {
    private static final String SUBSYSTEM = "HuaweiCloudToolkit";

    private static final String TOKEN_KEY = "token";

    /**
     * 保存令牌（TokenInfo 的 JSON）；空值删除已保存的令牌
     *
     * @param token 令牌
     */
    public static void saveToken(String token) {
        save(TOKEN_KEY, token);
    }

    /**
     * 读取令牌，没有时为空串
     *
     * @return String
     */
    public static String getToken() {
        return read(TOKEN_KEY);
    }

    static void save(String key, String value) {
        // Empty or null values are passed as null, so storing "" removes the entry instead of
        // saving an empty secret.
        PasswordSafe.getInstance().setPassword(attributes(key), StringUtils.isEmpty(value) ? null : value);
    }

    static String read(String key) {
        // A missing entry reads back as "", so callers can use StringUtils blank checks without
        // null handling.
        return StringUtils.defaultString(PasswordSafe.getInstance().getPassword(attributes(key)));
    }

    private static CredentialAttributes attributes(String key) {
        // The service name combines SUBSYSTEM and the key, so "hcs.password" and "iam.password"
        // never share an entry.
        return new CredentialAttributes(CredentialAttributesKt.generateServiceName(SUBSYSTEM, key));
    }
}
