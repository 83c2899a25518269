/*
 * User-facing texts for notifications and background task titles, split between account-password
 * HCS login, session renewal and federated login messages. PANGU_DOER_TITLE is the title that
 * CommonNotification, LoginNotification and HcsService put on every notification they build.
 * CHECK_LOGIN and RENEW_SESSION are the titles of HcsService's login task and its periodic renewal
 * task. HCS_CONFIG_DOMAIN is shown when the domain, tenant, user name or password is blank.
 * HC_LOGIN_EXPIRE is followed by HC_LOGIN_BYE, because the renewal path calls logout, which shows
 * its own goodbye message.
 */
package com.huawei.toolkit.constants;

/**
 * 界面提示文字
 */
public interface SwingText {
    String PANGU_DOER_TITLE = CommonConstants.TOOLKIT_PLATFORM_TITLE;

    String CHECK_LOGIN = "Checking login status...";

    String RENEW_SESSION = "Renewing the login session...";

    String LOGIN_CANCELED = "Login canceled.";

    String CANCEL_LOGIN = "Cancel login";

    String HC_LOGIN_WELCOME = "Welcome!";

    String HC_LOGIN_BYE = "You have logged out. Goodbye!";

    String HC_LOGIN_FAIL = "Login failed. Check the account information and try again.";

    String HC_LOGIN_TIME_OUT = "Login timed out. Please log in again.";

    String HC_LOGIN_EXPIRE = "The login session has expired. Please log in again.";

    String CAN_NOT_GET_PASSWORD_TIP = "The saved login information cannot be read. Please log in again.";

    String HCS_CONFIG_DOMAIN = "Configure the HCS domain and the user name in the settings first.";

    String HCS_REFRESH_FAIL = "The account is unavailable and the session could not be renewed. You have been "
        + "logged out.";

    String HCS_THIRD_LOGIN_TASK = "Starting federated login...";

    String HCS_THIRD_CHECK_LOGIN = "Checking federated login status...";

    String FAILED_GET_TICKET = "Failed to get the login ticket.";

    String FAILED_GET_LOGIN_URL = "Failed to get the login page address.";

    String THIRD_LOGIN_CANCEL = "Federated login canceled.";

    String THIRD_TIME_OUT = "Federated login timed out. Please log in again.";

    String THIRD_LOGIN_EXPIRE = "The federated login session has expired. Please log in again.";

    String THIRD_ERROR_TIP = "The identity provider refused the login. Check the user mapping and try again.";

    String THIRD_ERROR_MSG = "Automatic federated login failed. Please log in again.";
}
