package com.huawei.toolkit.util;

/**
 * Configuration file parameter enumeration
 */
public enum ConfigPropertiesKey {
    /**
     * Registered account address
     */
    REGISTER_ACCOUNT_URL("register.account.url"),

    /**
     * Members help to access key address
     */
    AK_SK_HELPER_URL("aksk.helper.url"),

    /**
     * Declaration address
     */
    DECLARATION_URL("declaration.url"),

    /**
     * IAM service address
     */
    IAM_ENDPOINT("iam.endpoint"),

    /**
     * IAM authorization query address
     */
    IAM_AUTHORIZATION_URL("iam.authorization.url"),

    /**
     * CloudIDE service address
     */
    CLOUDIDE_ENDPOINT("cloudide.endpoint"),

    /**
     * Huawei cloud login callback host address
     */
    HUAWEI_LOGIN_REDIRECT_HOST("huawei.login.redirect.host"),

    /**
     * CSDN Login callback host address
     */
    CSDN_LOGIN_REDIRECT_HOST("csdn.login.redirect.host"),

    /**
     * HCS proxy
     */
    HCS_PROXY("hcs.proxy"),

    /**
     * Third-party login address
     */
    THIRD_LOGIN_URL("third.login.url"),

    /**
     * Third-party endpoint
     */
    THIRD_ENDPOINT("third.endpoint"),

    /**
     * Third-party get token url
     */
    THIRD_GET_TOKEN_URL("third.get.token.url"),

    /**
     * Third-party refresh token url
     */
    THIRD_REFRESH_TOKEN_URL("third.refresh.token.url"),

    /**
     * Third-party icon
     */
    THIRD_ICON_URL("third.icon.url"),

    /**
     * plugin type
     */
    PLUGIN_TYPE("plugin.type"),

    /**
     * plugin supported
     */
    PLUGIN_SUPPORTED("plugin.supported"),

    /**
     * third name
     */
    THIRD_NAME("third.name"),

    /**
     * third icon name
     */
    THIRD_ICON_NAME("third.icon.name"),

    /**
     * HCS type
     */
    HCS_TYPE("hcs.type"),

    /**
     * HCS service address
     */
    HCS_ENDPOINT("hcs.endpoint"),

    /**
     * HCS third-party launch login
     */
    HCS_THIRD_GET_LOGIN("hcs.third.get.login"),

    /**
     * HCS third-party get back signout
     */
    HCS_THIRD_GET_LOGOUT("hcs.third.get.logout"),

    /**
     * HCS third-party get ticket
     */
    HCS_THIRD_GET_TICKET("hcs.third.get.ticket"),

    /**
     * HCS third-party get token
     */
    HCS_THIRD_GET_TOKEN("hcs.third.get.token"),

    /**
     * HCS third-party renew token
     */
    HCS_THIRD_RENEW_TOKEN("hcs.third.renew.token"),

    /**
     * MK T secret
     */
    MK_T_SECRET("mk.t.secret"),

    /**
     * plugin name
     */
    PLUGIN_NAME("plugin.name");

    /**
     * The key name in the configuration file
     */
    public final String value;

    /**
     * Construction method
     *
     * @param value The value of the parameter
     */
    ConfigPropertiesKey(String value) {
        // value is the exact key read from config.properties through ConfigUtils.getProperty. A
        // constant can be renamed freely, but value must match the key in the file. A key missing
        // from the file reads as an empty string, not null, so callers cannot tell a missing entry
        // from an empty one.
        this.value = value;
    }
}
