/*
 * Holds the toolkit's shared settings as interface constants, most read from ConfigUtils
 * properties once, when the interface is first initialized, and never read again. Flags derived
 * from the plugin type and supported values choose labels, platform ids and extension point names.
 * Fixed paths and JSON templates with %s placeholders are filled in by callers with String.format.
 * Fields initialize in textual order, so derived values such as the IAM URLs and the privacy text
 * rely on the endpoint and title fields declared above them.
 */
package com.huawei.toolkit.constants;

import com.huawei.toolkit.i18n.I18nUtils;
import com.huawei.toolkit.util.ConfigPropertiesKey;
import com.huawei.toolkit.util.ConfigUtils;

public interface CommonConstants {
    /**
     * True only when the PLUGIN_TYPE property is exactly "HCS"; the comparison is case-sensitive,
     * so "hcs" gives false.
     */
    public static final boolean IS_PLUGIN_HCS = ConfigUtils.getProperty(ConfigPropertiesKey.PLUGIN_TYPE).equals("HCS");
    public static final boolean IS_PLUGIN_THIRD = ConfigUtils.getProperty(ConfigPropertiesKey.PLUGIN_SUPPORTED).equals("third");
    /**
     * Repeats the IS_PLUGIN_HCS test to choose a label: "Login" for HCS, otherwise "HCS(O)".
     * TOOLKIT_HCS_CONFIG_TITLE is therefore "Login config" or "HCS(O) config".
     */
    public static final String HCS = ConfigUtils.getProperty(ConfigPropertiesKey.PLUGIN_TYPE).equals("HCS") ? "Login" : "HCS(O)";
    public static final String DECLARATION_URL = ConfigUtils.getProperty(ConfigPropertiesKey.DECLARATION_URL);
    public static final String IAM_ENDPOINT = ConfigUtils.getProperty(ConfigPropertiesKey.IAM_ENDPOINT);
    public static final String IAM_AUTHORIZATION_URL = ConfigUtils.getProperty(ConfigPropertiesKey.IAM_AUTHORIZATION_URL);
    public static final String CLOUDIDE_ENDPOINT = ConfigUtils.getProperty(ConfigPropertiesKey.CLOUDIDE_ENDPOINT);
    public static final String HUAWEI_LOGIN_REDIRECT_HOST = ConfigUtils.getProperty(ConfigPropertiesKey.HUAWEI_LOGIN_REDIRECT_HOST);
    public static final String CSDN_LOGIN_REDIRECT_HOST = ConfigUtils.getProperty(ConfigPropertiesKey.CSDN_LOGIN_REDIRECT_HOST);
    public static final String THIRD_LOGIN_URL = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_LOGIN_URL);
    public static final String THIRD_ENDPOINT = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_ENDPOINT);
    public static final String THIRD_ICON_URL = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_ICON_URL);
    public static final String THIRD_ICON_NAME = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_ICON_NAME);
    public static final String THIRD_GET_TOKEN_URL = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_GET_TOKEN_URL);
    public static final String THIRD_REFRESH_TOKEN_URL = ConfigUtils.getProperty(ConfigPropertiesKey.THIRD_REFRESH_TOKEN_URL);
    public static final String HCS_ENDPOINT = ConfigUtils.getProperty(ConfigPropertiesKey.HCS_ENDPOINT);

    public static final String TOOLKIT_PLATFORM_TITLE = ConfigUtils.getProperty(ConfigPropertiesKey.PLUGIN_NAME);
    public static final String TOOLKIT_LOGIN_CONFIG_TITLE = "Login config";
    public static final String TOOLKIT_HCS_CONFIG_TITLE = String.format("%s config", HCS);
    public static final String TOOLKIT_HCS_PSBC_CONFIG_TITLE = "PSBC config";
    public static final String POLARIS_AGENT_KEY = "User-Agent";
    /**
     * Template with one %s placeholder that callers must fill with String.format before using it
     * as the User-Agent value.
     */
    public static final String POLARIS_AGENT_VALUE = "DevKit-IntelliJ:%s";

    public static final String TOOLKIT_PLATFORM_NAME = "Huawei Cloud Toolkit Platform";
    /**
     * Built by plain concatenation, so IAM_ENDPOINT must not end in a slash; an endpoint E gives
     * E/v3/auth/domains.
     */
    public static final String IAM_DOMAIN_URL = IAM_ENDPOINT + "/v3/auth/domains";
    public static final String IAM_PROJECTS_URL = IAM_ENDPOINT + "/v3/projects";
    public static final String IAM_TOKEN_URL = IAM_ENDPOINT + "/v3/auth/tokens";
    public static final int DAILY_REPORT_THREAD_POOL_NUM = 3;
    public static final int DAILY_REPORT_TIMER_DURATION = 1;
    /**
     * Both values switch on IS_PLUGIN_HCS, and in each case the extension point name is
     * PLATFORM_ID plus ".toolkitPlatformApiExtensionPoint", so changing one id means changing the
     * matching name.
     */
    public static final String PLATFORM_ID = IS_PLUGIN_HCS ? "toolkitPlatform" : "com.huawei.toolkit";
    public static final String EXTENSION_POINT_NAME = IS_PLUGIN_HCS ? "toolkitPlatform.toolkitPlatformApiExtensionPoint"
            : "com.huawei.toolkit.toolkitPlatformApiExtensionPoint";

    //HCS获取token
    public static final String HCS_API_GET_TOKEN = "/v3/auth/tokens";
    //HCS单点登录
    public static final String HCS_SINGLE_SIGN_ON_API_GET_TOKEN = "/v3/auth/tokens-check";
    //HCS登录体
    public static final String HCS_API_LOGIN_BODY = "{\"auth\":{\"identity\":{\"methods\":[\"password\"],\"password\":{\"user\":"
            + "{\"domain\":{\"name\":\"%s\"},\"name\":\"%s\",\"password\":\"%s\"}}},\"scope\":{\"domain\":{\"name\":\"%s\"}}}}";
    //HCS Federal Token
    public static final String HCS_FEDERAL_TOKENS = "{\"auth\":{\"identity\":{\"methods\":[\"securitytoken\"],\"token\":{\"id\":\"%s\"}}}}";
    //HCS单点登录body
    public static final String HCS_SINGLE_SIGN_ON_LOGIN_BODY = "{\"token\":\"%s\"}";

    public static final String API_GET_AKSK = "/v3.0/OS-CREDENTIAL/securitytokens";
    /**
     * The first %s is the token id, which is quoted, and the second is the duration, placed
     * unquoted as a JSON number; formatting with SESSION_DURATION_SECONDS gives
     * "duration_seconds":86400.
     */
    public static final String API_TOKEN_BODY = "{\"auth\":{\"identity\":{\"methods\":[\"token\"],"
            + "\"token\":{\"id\":\"%s\",\"duration_seconds\":%s}}}}";
    /**
     * Uses the same token method as API_TOKEN_BODY but has only the duration placeholder and no
     * token id in the body.
     */
    public static final String API_AKSK_BODY = "{\"auth\":{\"identity\":{\"methods\":[\"token\"],"
            + "\"token\":{\"duration_seconds\":%s}}}}";

    public static final String PRIVACY_STATEMENT_AGREE_BTN = I18nUtils
            .getInternationalMsg("PRIVACY_STATEMENT_AGREE_BTN");
    /**
     * Assembled once at initialization as an HTML snippet: the title, the localized statement
     * text, then a link to DECLARATION_URL whose localized label sits between 《 and 》. The
     * language of the text is fixed when the interface loads.
     */
    public static final String PRIVACY_STATEMENT_CONTENT = "<html>" + TOOLKIT_PLATFORM_TITLE + " "
            + I18nUtils.getInternationalMsg("PRIVACY_STATEMENT_CONTENT") + "<a href='" + DECLARATION_URL
            + "'>《" + I18nUtils.getInternationalMsg("PRIVACY_POLICY_STATEMENT")
            + "》</a>。</html>";

    public static final String UNAUTHORIZED_USER_NAME = "Guest";
    public static final String LOGIN_UNAUTHORIZED_CONTENT = I18nUtils.getInternationalMsg("LOGIN_UNAUTHORIZED_CONTENT");

    /**
     * Option codes for the privacy statement: -1 means no choice has been made and 0 means the
     * user agreed.
     */
    public static final int PRIVACY_STATEMENT_NOT_OPTION = -1;
    public static final int PRIVACY_STATEMENT_AGREE_OPTION = 0;
    /**
     * 86400 seconds is 24 hours.
     */
    public static final int SESSION_DURATION_SECONDS = 86400;
    public static final int RENEWAL_INTERVAL_HOURS = 1;
    public static final int RENEWAL_INTERVAL_MINUTES = 10;
    public static final int POOL_SIZE = 1;
    public static final int BUFFER_SIZE = 4096;

    /**
     * True only when the HCS_TYPE property equals exactly "site".
     */
    public static final boolean IS_PLUGIN_HCS_SITE = ConfigUtils.getProperty(ConfigPropertiesKey.HCS_TYPE)
            .equals("site");
    public static final String HCS_THIRD_GET_LOGIN = ConfigUtils.getProperty(ConfigPropertiesKey.HCS_THIRD_GET_LOGIN);
    public static final String HCS_THIRD_GET_LOGOUT = ConfigUtils.getProperty(ConfigPropertiesKey.HCS_THIRD_GET_LOGOUT);
    public static final String HCS_THIRD_GET_TICKET = ConfigUtils.getProperty(ConfigPropertiesKey.HCS_THIRD_GET_TICKET);
    public static final String HCS_THIRD_GET_TOKEN = ConfigUtils.getProperty(ConfigPropertiesKey.HCS_THIRD_GET_TOKEN);
    public static final String HCS_THIRD_RENEW_TOKEN = ConfigUtils.getProperty(ConfigPropertiesKey.HCS_THIRD_RENEW_TOKEN);
    public static final String MK_T_SECRET = ConfigUtils.getProperty(ConfigPropertiesKey.MK_T_SECRET);
}
