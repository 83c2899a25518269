/*
 * Runs account-password login against an HCS endpoint. It obtains an IAM token with the configured
 * tenant, user and password, then exchanges that token for temporary AK/SK. Each outcome is
 * published to HcsLoginInfo, where a logged-out state is an empty UserInfo. The IAM token, the
 * token string and the AK/SK are held in instance fields; a non-null token means logged in. A
 * scheduler started by the constructor asks for fresh AK/SK with the stored token at a fixed
 * interval, and logs out when renewal fails and CommonUtil.checkShouldLogOut says the current
 * credential should be dropped. login and autoLogin go through the same background task.
 */
package com.huawei.toolkit.service;

import com.google.gson.Gson;
import com.huawei.toolkit.action.HcsLoginNotificationAction;
import com.huawei.toolkit.bean.HcsClient;
import com.huawei.toolkit.bean.HcsLoginInfo;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.UserInfo;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.notification.CommonNotification;
import com.huawei.toolkit.notification.NotificationGroups;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.Credential;
import com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;

import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HCS 账号密码登录：以配置的系统用户取得 IAM 令牌，再换取临时 AK/SK；每小时续期，续期失败且凭证将过期时登出
 */
@ApiStatus.Internal
public class HcsService {
    private static final Logger log = LoggerFactory.getLogger(HcsService.class);

    /**
     * Created eagerly when the class loads, so the renew scheduler starts with the first use of this class.
     */
    private static final HcsService INSTANCE = new HcsService();

    private static final Gson GSON = new Gson();

    /**
     * Set by startLogin and cleared when its task ends; login and autoLogin return early while it
     * is set.
     */
    private final AtomicBoolean isLoggingIn = new AtomicBoolean(false);

    /**
     * Non-null only after a complete successful login. The login guards and the renewal task test
     * it to decide whether a user is logged in.
     */
    private KeystoneCreateUserTokenByPasswordResponse token;

    /**
     * The X-Subject-Token from login, kept so renewal can request new AK/SK without signing in
     * again.
     */
    private String authToken;

    private Credential credential;

    private HcsService() {
        // The first renewal runs one interval after the first use of the class, then once per
        // interval for the life of the process.
        ScheduledExecutorService renewScheduler = Executors.newScheduledThreadPool(CommonConstants.POOL_SIZE);
        renewScheduler.scheduleAtFixedRate(() -> ProgressManager.getInstance()
                .run(new Task.Backgroundable(null, SwingText.RENEW_SESSION, false) {
                    @Override
                    public void run(@NotNull ProgressIndicator indicator) {
                        // Nothing to renew before login or after logout.
                        if (ObjectUtils.isEmpty(token)) {
                            return;
                        }
                        log.info("Start to renew HCS credential by renewScheduler.");
                        renewCredential();
                    }
                }), CommonConstants.RENEWAL_INTERVAL_HOURS, CommonConstants.RENEWAL_INTERVAL_HOURS, TimeUnit.HOURS);
    }

    public static HcsService getInstance() {
        return INSTANCE;
    }

    /**
     * 手动登录：须已配置 HCS 域名与系统用户，并同意隐私声明
     */
    public void login() {
        if (isLoggingIn.get() || ObjectUtils.isNotEmpty(token)) {
            return;
        }
        if (!isLoginInfoSatisfied()) {
            CommonNotification.showInformationMessage(SwingText.HCS_CONFIG_DOMAIN);
            return;
        }
        // Publishes an empty user so subscribers receive a logged-out state instead of waiting
        // with nothing.
        if (!PrivacyStatementService.getInstance().isAgreeStatement()) {
            HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());
            log.info("User not agree with PrivacyStatement, login canceled, the empty user information has been sent.");
            return;
        }
        startLogin();
    }

    /**
     * 启动时自动登录：上次登录未登出且选择了记住登录时，用保存的系统用户登录；否则提示登录。
     * 优先联邦登录时由 HcsThirdService 自动登录，这里只在未登录时提示
     */
    public void autoLogin() {
        if (isLoggingIn.get() || ObjectUtils.isNotEmpty(token)) {
            return;
        }
        HcsToolkitLoginState state = HcsToolkitLoginState.getInstance();
        // In federated-first mode HcsThirdService handles automatic login, so this path only
        // prompts, and only when no login is recorded.
        if (state.isUseThirdFirst()) {
            if (!state.isHcsLogin()) {
                showLoginNotification(true);
            }
            return;
        }
        // Publishes a logged-out state first, so subscribers have a value before the login task
        // finishes or while the prompt is shown.
        HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());
        // All three must hold: remember-login on, the last session not logged out, and all four
        // config values present. If any fails, the user sees the login prompt instead.
        if (state.isMemoryHcs() && state.isHcsLogin() && isLoginInfoSatisfied()) {
            log.info("Start auto login by HCS account.");
            startLogin();
            return;
        }
        showLoginNotification(false);
    }

    /**
     * 登出
     */
    public void logout() {
        // Clears the persisted flag, so the next autoLogin does not sign in again by itself.
        HcsToolkitLoginState.getInstance().setHcsLogin(false);
        token = null;
        authToken = null;
        credential = null;
        HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());
        CommonNotification.showInformationMessage(SwingText.HC_LOGIN_BYE);
        log.info("User logged out, the empty user information has been sent");
    }

    /**
     * 当前的临时 AK/SK，未登录时为 null
     */
    public Credential getCredential() {
        return credential;
    }

    /**
     * 当前的 IAM 令牌（X-Subject-Token），未登录时为 null
     */
    public String getAuthToken() {
        return authToken;
    }

    private void startLogin() {
        // Set before the task is queued, so a second call made while the task waits to start is
        // rejected.
        isLoggingIn.set(true);
        ProgressManager.getInstance().run(new Task.Backgroundable(null, SwingText.CHECK_LOGIN, false) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    loginWithPassword();
                } finally {
                    isLoggingIn.set(false);
                }
            }
        });
    }

    private void loginWithPassword() {
        String domain = HcsToolkitLoginState.getInstance().getHcsDomain();
        // The domain is placed into the endpoint template; if the domain is blank,
        // isLoginInfoSatisfied has already stopped login and autoLogin.
        HcsClient client = new HcsClient(String.format(CommonConstants.HCS_ENDPOINT, domain)
            + CommonConstants.HCS_API_GET_TOKEN);
        // Each value is JSON-escaped before it goes into the body template, so a quote or
        // backslash in the password cannot break the JSON.
        client.withMethod(HttpMethod.POST).withBodyAsString(String.format(CommonConstants.HCS_API_LOGIN_BODY,
            escapeJson(HcsHelper.getTenantName()), escapeJson(HcsHelper.getUsername()),
            escapeJson(HcsHelper.getPassword()), escapeJson(HcsHelper.getTenantName())));
        HttpResponse response = invoke(client);
        KeystoneCreateUserTokenByPasswordResponse newToken = null;
        // Only 201 Created counts as a token response; any other status, or a failed call (null),
        // leaves newToken null.
        if (ObjectUtils.isNotEmpty(response) && response.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
            newToken = CommonUtil.getKeystoneCreateUserTokenByPasswordResponse(response);
        }
        Credential newCredential = ObjectUtils.isEmpty(newToken) ? null : requestCredential(newToken.getXSubjectToken());
        // newCredential is null whenever newToken is null, so the short-circuit ensures newToken
        // is non-null before getToken() is called.
        if (ObjectUtils.isEmpty(newCredential) || ObjectUtils.isEmpty(newToken.getToken())
            || ObjectUtils.isEmpty(newToken.getToken().getUser())) {
            log.info("HCS login failed.");
            HcsToolkitLoginState.getInstance().setHcsLogin(false);
            HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());
            CommonNotification.showErrorMessage(SwingText.HC_LOGIN_FAIL);
            return;
        }
        // The fields are set only after every check passes, so a failed login never leaves a
        // half-filled session.
        token = newToken;
        authToken = newToken.getXSubjectToken();
        credential = newCredential;
        HcsToolkitLoginState.getInstance().setHcsLogin(true);
        KeystoneCreateUserTokenByPasswordResponse.TokenUserResult user = newToken.getToken().getUser();
        // Domain name and id stay null when the token has no domain.
        UserInfo userInfo = UserInfo.builder()
            .login(true)
            .id(user.getId())
            .userName(user.getName())
            .domainName(ObjectUtils.isEmpty(user.getDomain()) ? null : user.getDomain().getName())
            .domainId(ObjectUtils.isEmpty(user.getDomain()) ? null : user.getDomain().getId())
            .build();
        log.info("User {} logs in successfully with HCS account, the user information has been sent",
            userInfo.getUserName());
        CommonNotification.showInformationMessage(SwingText.HC_LOGIN_WELCOME + " " + userInfo.getUserName());
        // Published after the fields are set, so a subscriber that reads getCredential or
        // getAuthToken at once sees the new values.
        HcsLoginInfo.getInstance().addLoginInfo(userInfo);
    }

    /**
     * 以 IAM 令牌换取临时 AK/SK
     */
    private Credential requestCredential(String subjectToken) {
        // Covers both a missing token at login and a cleared authToken during renewal.
        if (StringUtils.isEmpty(subjectToken)) {
            return null;
        }
        HcsClient client = new HcsClient(String.format(CommonConstants.HCS_ENDPOINT,
            HcsToolkitLoginState.getInstance().getHcsDomain()) + CommonConstants.API_GET_AKSK);
        client.withMethod(HttpMethod.POST).withBodyAsString(String.format(CommonConstants.API_TOKEN_BODY,
            subjectToken, CommonConstants.SESSION_DURATION_SECONDS));
        HttpResponse response = invoke(client);
        // Accepts any 2xx status: 200 and 201 pass, while 199 and 300 fail.
        if (ObjectUtils.isEmpty(response) || response.getStatusCode() < HttpURLConnection.HTTP_OK
            || response.getStatusCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
            log.info("Fail to get HCS credential from {}.", CommonConstants.API_GET_AKSK);
            return null;
        }
        // A body that does not map to TokenInfo, or one without a credential, gives null, which
        // callers treat as failure.
        return CommonUtil.covertToBean(response.getBodyAsString(), TokenInfo.class).map(TokenInfo::getCredential)
            .orElse(null);
    }

    private void renewCredential() {
        // Reuses the IAM token from login; the token itself is never refreshed here.
        Credential newCredential = requestCredential(authToken);
        if (ObjectUtils.isNotEmpty(newCredential)) {
            credential = newCredential;
            log.info("The HCS credential is automatically updated successfully.");
            return;
        }
        // A single failed renewal does not log out; the old credential is kept until
        // CommonUtil.checkShouldLogOut decides it should be dropped.
        if (CommonUtil.checkShouldLogOut(credential)) {
            log.info("HCS credential expire at: {}, current time: {}.", credential.getExpiresAt(),
                CommonUtil.getCurrentTimeStr());
            CommonNotification.showInformationMessage(SwingText.HC_LOGIN_EXPIRE);
            // logout shows its own goodbye message, so the user sees the expiry notice and then
            // the logout notice.
            logout();
        }
    }

    private void showLoginNotification(boolean isThird) {
        Notification notification = NotificationGroups.STICKY_NOTIFICATION_GROUP.createNotification(
            "Log in to use " + CommonConstants.TOOLKIT_PLATFORM_TITLE + ".", NotificationType.INFORMATION)
            .setTitle(SwingText.PANGU_DOER_TITLE)
            .addAction(new HcsLoginNotificationAction(CommonConstants.HCS, isThird));
        // The notification is handed to NotificationService with notify as the show callback and
        // expire as the dismiss callback.
        new NotificationService(notification::notify, project -> notification.expire()).showNotification();
    }

    private boolean isLoginInfoSatisfied() {
        // Any blank value among domain, tenant, user name and password fails the check;
        // TokenHelper returns "" rather than null for missing entries.
        return !StringUtils.isAnyBlank(HcsToolkitLoginState.getInstance().getHcsDomain(), HcsHelper.getTenantName(),
            HcsHelper.getUsername(), HcsHelper.getPassword());
    }

    private static HttpResponse invoke(HcsClient client) {
        try {
            // An SdkException becomes null, which every caller treats as a failed request.
            return client.syncInvokeHttp();
        } catch (SdkException e) {
            return null;
        }
    }

    private static String escapeJson(String value) {
        // Gson returns a quoted JSON string, and the outer quotes are cut off; for example, a"b
        // becomes "a\"b", and then a\"b.
        String quoted = GSON.toJson(value);
        return quoted.substring(1, quoted.length() - 1);
    }
}
