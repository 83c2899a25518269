package com.huawei.toolkit.service;

import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.UserInfo;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.AkSkHelper;
import com.huawei.toolkit.helper.BackgroundThreadHelper;
import com.huawei.toolkit.helper.IamLoginHelper;
import com.huawei.toolkit.helper.ProgressThreadHelper;
import com.huawei.toolkit.helper.TokenHelper;
import com.huawei.toolkit.notification.CommonNotification;
import com.huawei.toolkit.notification.LoginNotification;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.huawei.toolkit.task.LoginTask;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.auth.GlobalCredentials;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.util.io.URLUtil;

import io.reactivex.rxjava3.subjects.ReplaySubject;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.Generated;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 华为云用户登录
 */
@Slf4j
@ApiStatus.Internal
public class LoginService {
    private static final LoginService INSTANCE = new LoginService();
    private static final int LOOP_COUNT = 120;

    private static final int TICKET_INTERVAL_SECONDS = 1;

    private static final int POOL_SIZE = 2;

    private final ReplaySubject<LoginInfo> loginInfoReplaySubject = ReplaySubject.createWithSize(1);

    // 是否正在手动登录
    @Getter
    private AtomicBoolean isLoggingIn = new AtomicBoolean(false);

    // 用户密钥信息
    @Getter
    private GlobalCredentials globalCredential;

    @Getter
    private TokenInfo tokenInfo;

    private boolean isLogin;

    @Getter
    private String tempAk;

    @Getter
    private String tempSk;

    private AtomicBoolean isLastGetTokenRunning = new AtomicBoolean(false);

    private LoginService() {
        loginInfoReplaySubject.subscribe(userInfo -> {
            log.info("Login status change message received, the login status for user {} is: {}", userInfo.getUserName(),
                userInfo.isLogin());
            this.isLogin = userInfo.isLogin();
        });
        ScheduledExecutorService renewScheduler = Executors.newScheduledThreadPool(POOL_SIZE);
        renewScheduler.scheduleAtFixedRate(() -> ProgressManager.getInstance()
            .run(new Task.Backgroundable(null, SwingText.RENEW_SESSION, false) {
                @Override
                public void run(@NotNull ProgressIndicator indicator) {
                    if (ObjectUtils.isEmpty(tokenInfo)) {
                        // 没有token不更新
                        return;
                    }
                    log.info("Start to renew token by renewScheduler.");
                    renewToken();

                    // 华为凭证模式
                    LoginType loginType = ToolkitLoginState.getInstance().getLoginType();
                    if (!CommonConstants.IS_PLUGIN_HCS && loginType == LoginType.HUAWEI_IAM) {
                        loginWithIam(true);
                    }
                }
            }), CommonConstants.RENEWAL_INTERVAL_HOURS, CommonConstants.RENEWAL_INTERVAL_HOURS, TimeUnit.HOURS);
    }

    public static LoginService getInstance() {
        return INSTANCE;
    }

    /**
     * 登录操作，通过不同方式
     *
     * @param loginType 登录方式
     */
    public void login(LoginType loginType) {
        if (isLoggingIn.get() || isLogin) {
            return;
        }
        log.info("The loginType is: {}", loginType);
        if (loginType == LoginType.HUAWEI_AKSK) {
            // 华为ak/sk模式
            loginWithCredential();
        } else {
            // 网页登录
            loginWithWebAccount(loginType);
        }
    }

    /**
     * 设置 Ak/Sk
     *
     * @param accessKeyId Access Key ID
     * @param secretAccessKey Secret Access Key
     */
    public void setAkSk(String accessKeyId, String secretAccessKey) {
        this.tempAk = accessKeyId;
        this.tempSk = secretAccessKey;
    }

    /**
     * 网页登录模式
     *
     * @param loginType 登录类型
     */
    private void loginWithWebAccount(LoginType loginType) {
        if (CommonConstants.IS_PLUGIN_HCS && !PrivacyStatementService.getInstance().isAgreeStatement()) {
            loginInfoReplaySubject.onNext(new UserInfo());
            log.info("User not agree with PrivacyStatement, login canceled, the empty user information has been sent.");
            return;
        }

        isLoggingIn.set(true);
        val ticketId = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(new SecureRandom().generateSeed(32));
        openWebLoginPage(ticketId, loginType);
        getUserInfoByTicket(ticketId, loginType);
    }

    @Generated
    private void openWebLoginPage(String ticketId, LoginType loginType) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(getLoginUrl(ticketId, loginType)));
            }
        } catch (IOException | URISyntaxException exception) {
            isLoggingIn.set(false);
            loginInfoReplaySubject.onNext(new UserInfo());
            val openUrlError = "Failed to open the login page. Check the default browser and try again.";
            CommonNotification.showErrorMessage(openUrlError);
            log.error("[EXCEPTION] {}, Open web page switch error, ", openUrlError, exception);
        }
    }

    @Generated
    private void getUserInfoByTicket(String ticketId, LoginType loginType) {
        if (!isLoggingIn.get()) {
            return;
        }
        AtomicInteger loopCount = new AtomicInteger(0);
        ScheduledExecutorService loginScheduler = Executors.newScheduledThreadPool(POOL_SIZE);
        ScheduledFuture<?> future = loginScheduler.scheduleWithFixedDelay(() -> {
            if (checkIsCancelLogin(loopCount.get(), loginScheduler) || isLastGetTokenRunning.get()) {
                return;
            }
            ProgressManager.getInstance().run(new Task.Backgroundable(null, SwingText.CHECK_LOGIN, false) {
                @Override
                public void run(@NotNull ProgressIndicator indicator) {
                    getSessionWithScheduledTask(loginScheduler, loopCount, ticketId, loginType);
                }
            });
        }, TICKET_INTERVAL_SECONDS, TICKET_INTERVAL_SECONDS, TimeUnit.SECONDS);
        loginScheduler.schedule(() -> {
            if (!future.isDone()) {
                future.cancel(true);
                executeEndTask(loginScheduler);
                isLastGetTokenRunning.set(false);
                isLoggingIn.set(false);
            }
        }, LOOP_COUNT, TimeUnit.SECONDS);
    }

    @Generated
    private void getSessionWithScheduledTask(ScheduledExecutorService loginScheduler, AtomicInteger loopCount,
                                             String ticketId, LoginType loginType) {
        isLastGetTokenRunning.set(true);
        if (checkIsCancelLogin(loopCount.get(), loginScheduler)) {
            return;
        }
        tokenInfo = loginType == LoginType.THIRD ? ApiService.getInstance().getTokenByThird(ticketId)
            : ApiService.getInstance().getTokenByTicket(ticketId);
        if (ObjectUtils.isNotEmpty(tokenInfo)) {
            log.info("Token obtained successfully.");
            loginScheduler.shutdown();
            executeLoginTask(loginType);
        }
        isLastGetTokenRunning.set(false);
    }

    private boolean checkIsCancelLogin(int loopCount, ScheduledExecutorService loginScheduler) {
        if (!isLoggingIn.get()) {
            if (ObjectUtils.isEmpty(tokenInfo) && loopCount < LOOP_COUNT) {
                loginScheduler.shutdown();
                CommonNotification.showInformationMessage(SwingText.LOGIN_CANCELED);
            }
            isLastGetTokenRunning.set(false);
            return true;
        }
        return false;
    }

    private void executeEndTask(ScheduledExecutorService loginScheduler) {
        loginScheduler.shutdown();
        if (ObjectUtils.isEmpty(tokenInfo)) {
            loginInfoReplaySubject.onNext(new UserInfo());
            CommonNotification.showErrorMessage(SwingText.HC_LOGIN_TIME_OUT);
            log.info("Log in time out, the empty user information has been sent.");
        }
    }

    private void executeLoginTask(LoginType loginType) {
        new LoginTask(loginType, userInfo -> {
            if (!userInfo.isLogin()) {
                ToolkitLoginState.getInstance().setLoginType(null);
                globalCredential = null;
                tokenInfo = null;
            } else {
                ToolkitLoginState.getInstance().setLoginType(loginType);
                globalCredential = new GlobalCredentials()
                    .withSecurityToken(tokenInfo.getSecurityToken()).withAk(tokenInfo.getAccess())
                    .withSk(tokenInfo.getSecret());
                TokenHelper.saveToken(CommonUtil.writeValueAsString(tokenInfo));
            }

            isLoggingIn.set(false);

            loginInfoReplaySubject.onNext(userInfo);
            log.info("User {} manually logs in successfully, and the user information has been sent.",
                userInfo.getUserName());
        }, tokenInfo).run();
    }

    /**
     * 自动续期token
     */
    private void renewToken() {
        boolean isRefreshSuccess = false;
        TokenInfo newToken = ApiService.getInstance().renewToken();
        if (ObjectUtils.isEmpty(newToken)) {
            log.info("Renew token failed, the old token will expired at {}", tokenInfo.getExpiresAt());
        }
        if (ObjectUtils.isEmpty(newToken) && CommonUtil.checkShouldLogOut(tokenInfo)) {
            log.info("Token expire at: {}, current time: {}. The remaining validity period of Token is less than 1 hour.",
                tokenInfo.getExpiresAt(), CommonUtil.getCurrentTimeStr());
            tokenInfo = newToken;
        } else if (ObjectUtils.isNotEmpty(newToken) && ObjectUtils.isNotEmpty(newToken.getCredential())) {
            // 续期只需要更新credential
            isRefreshSuccess = true;
            tokenInfo.setCredential(newToken.getCredential());
        }
        if (ObjectUtils.isEmpty(tokenInfo)) {
            CommonNotification.showInformationMessage(SwingText.HC_LOGIN_EXPIRE);
            log.info("Failed to automatically refresh the token, user logged out");
            logout();
            return;
        }
        if (isRefreshSuccess) {
            log.info("The token is automatically updated successfully.");
            TokenHelper.saveToken(CommonUtil.writeValueAsString(tokenInfo));
        }
    }

    private void renewIamToken(String token) {
        HttpResponse response = ApiService.getInstance().renewIamToken(token);
        Optional<TokenInfo> optTokenInfo = ObjectUtils.isEmpty(response) ? Optional.empty()
            : CommonUtil.covertToBean(response.getBodyAsString(), TokenInfo.class);

        TokenInfo newToken = optTokenInfo.orElse(null);
        if (ObjectUtils.isEmpty(newToken) && ObjectUtils.isNotEmpty(tokenInfo)) {
            log.info("Renew iam token failed, the old token will expired at {}", tokenInfo.getExpiresAt());
        }
        if (ObjectUtils.isEmpty(newToken) && ObjectUtils.isNotEmpty(tokenInfo)
            && CommonUtil.checkShouldLogOut(tokenInfo)) {
            log.info("IAM Token expire at: {}, current time: {}. The remaining validity period of Token is less than 1 hour.",
                tokenInfo.getExpiresAt(), CommonUtil.getCurrentTimeStr());
            tokenInfo = newToken;
        } else if (ObjectUtils.isNotEmpty(newToken) && ObjectUtils.isNotEmpty(newToken.getCredential())) {
            tokenInfo = newToken;
        }
        if (ObjectUtils.isEmpty(tokenInfo)) {
            CommonNotification.showInformationMessage(SwingText.HC_LOGIN_EXPIRE);
            log.info("Failed to automatically refresh the iam token, user logged out");
            logout();
        }
    }

    public void autoLogin() {
        if (isLoggingIn.get() || isLogin) {
            return;
        }

        loginInfoReplaySubject.onNext(new UserInfo());
        setAkSk(AkSkHelper.getStateAk(), AkSkHelper.getStateSk());
        LoginType loginType = ToolkitLoginState.getInstance().getLoginType();
        log.info("Start auto login with the way of {}", loginType);
        if (ObjectUtils.isEmpty(loginType)) {
            return;
        }

        // 另一台工具包加载
        if (CommonConstants.IS_PLUGIN_THIRD && loginType != LoginType.THIRD) {
            log.info("used other kind of toolkit, clear login type: {}", loginType.getPlatformName());
            ToolkitLoginState.getInstance().setLoginType(null);
            return;
        }

        if (loginType == LoginType.HUAWEI_AKSK) {
            log.info("Using AK/SK for Automatic Login.");
            loginWithCredential();
            return;
        }

        if (loginType == LoginType.HUAWEI_IAM) {
            log.info("Using IAM type for Automatic Login.");
            loginWithIam(false);
            return;
        }

        tokenInfo = CommonUtil.covertToBean(TokenHelper.getToken(), TokenInfo.class).orElse(null);
        if (ObjectUtils.isEmpty(tokenInfo) || StringUtils.isAnyEmpty(tokenInfo.getSecurityToken(), tokenInfo.getAccess(),
            tokenInfo.getSecret())) {
            log.info("The tokenInfo is empty, stop auto login.");
            CommonNotification.showInformationMessage(SwingText.CAN_NOT_GET_PASSWORD_TIP);
            return;
        }

        renewToken();
        new LoginTask(loginType, userInfo -> {
            globalCredential = userInfo.isLogin() && !ObjectUtils.isEmpty(tokenInfo) ? new GlobalCredentials()
                .withSecurityToken(tokenInfo.getSecurityToken()).withAk(tokenInfo.getAccess())
                .withSk(tokenInfo.getSecret()) : null;

            if (CommonConstants.IS_PLUGIN_HCS) {
                try {
                    Thread.sleep(1_000);
                } catch (InterruptedException e) {
                    log.error("[EXCEPTION], waiting error", e);
                }
            }

            loginInfoReplaySubject.onNext(userInfo);
            log.info("User {} automatically logs in successfully, and the user information has been sent.",
                userInfo.getUserName());
        }, tokenInfo).run();
    }

    private String getLoginUrl(String ticketId, LoginType loginType) {
        if (loginType == LoginType.THIRD) {
            return String.format(CommonConstants.THIRD_LOGIN_URL, ticketId);
        }
        if (CommonConstants.IS_PLUGIN_HCS) {
            // HCS环境：华为登录地址，其他方式再包装为CSDN跳转地址
            String hwHcsLoginUrl = String.format(CommonConstants.HUAWEI_LOGIN_REDIRECT_HOST, ticketId,
                loginType == LoginType.HUAWEI ? "idea" : "csdn",
                I18nService.getInstance().getLocale().toLanguageTag().toLowerCase(Locale.ROOT));
            return loginType == LoginType.HUAWEI ? hwHcsLoginUrl : String.format(CommonConstants.CSDN_LOGIN_REDIRECT_HOST,
                URLUtil.encodeURIComponent(hwHcsLoginUrl));
        }
        return String.format(CommonConstants.HUAWEI_LOGIN_REDIRECT_HOST, ticketId);
    }

    /**
     * 使用AK/SK模式登录
     */
    private void loginWithCredential() {
        if (CommonConstants.IS_PLUGIN_HCS && StringUtils.isAnyBlank(getTempAk(), getTempSk())) {
            LoginNotification.showResetAkSkMessage("The AK/SK is empty.");
            loginInfoReplaySubject.onNext(new UserInfo());
            log.info("The AK/SK is empty, login canceled, the empty user information has been sent.");
            return;
        }

        if (CommonConstants.IS_PLUGIN_HCS && !PrivacyStatementService.getInstance().isAgreeStatement()) {
            loginInfoReplaySubject.onNext(new UserInfo());
            log.info("User not agree with PrivacyStatement, login canceled, the empty user information has been sent.");
            return;
        }

        isLoggingIn.set(true);
        new LoginTask(LoginType.HUAWEI_AKSK, userInfo -> {
            isLoggingIn.set(false);

            loginInfoReplaySubject.onNext(userInfo);
            log.info("User {} logs in successfully with AK/SK, and the user information has been sent.",
                userInfo.getUserName());
            // 先清除本地自动登录标记，AK/SK已保存时再恢复
            ToolkitLoginState.getInstance().setLoginType(null);
            if (!userInfo.isLogin()) {
                globalCredential = null;
                return;
            }
            globalCredential = new GlobalCredentials().withAk(getTempAk())
                .withSk(getTempSk());
            if (!AkSkHelper.checkAkSkIsEmpty()) {
                ToolkitLoginState.getInstance().setLoginType(LoginType.HUAWEI_AKSK);
            }
        }).run();
    }

    /**
     * 退出登录
     */
    public void logout() {
        ToolkitLoginState.getInstance().setLoginType(null);
        setAkSk("", "");
        if (loginInfoReplaySubject.hasObservers()) {
            loginInfoReplaySubject.take(1).subscribe(userInfo -> {
                if (userInfo.isLogin()) {
                    new LogoutTask().run();
                }
            });
        }
    }

    public void loginWithIam(boolean isRenew) {
        if (StringUtils.isAnyBlank(IamLoginHelper.getTenantName(), IamLoginHelper.getUsername(),
            IamLoginHelper.getPassword())) {
            loginInfoReplaySubject.onNext(new UserInfo());
            log.info("The login info is empty, login canceled, the empty user information has been sent.");
            return;
        }

        isLoggingIn.set(true);
        new IamLoginTask(isRenew, userInfo -> {
            isLoggingIn.set(false);

            loginInfoReplaySubject.onNext(userInfo);
            log.info("User {} logs in successfully with IAM account, and the user information has been sent.",
                userInfo.getUserName());
            ToolkitLoginState.getInstance().setLoginType(LoginType.HUAWEI_IAM);
            if (!userInfo.isLogin()) {
                globalCredential = null;
            }
        }).run();
    }

    public ReplaySubject<LoginInfo> getLoginInfo() {
        return loginInfoReplaySubject;
    }

    private class LogoutTask extends BackgroundThreadHelper {
        private String userName;

        @Override
        protected void runInBackground() {
            loginInfoReplaySubject.take(1).subscribe(userInfo -> userName = userInfo.getUserName());
            loginInfoReplaySubject.onNext(new UserInfo());
            log.info("User {} Logout, the empty user information has been sent.", userName);
            tokenInfo = null;
        }

        @Override
        protected void runInUi() {
            if (StringUtils.isBlank(userName)) {
                return;
            }
            CommonNotification.showInformationMessage(SwingText.HC_LOGIN_BYE + " " + userName);
        }
    }

    private class IamLoginTask extends ProgressThreadHelper {
        private boolean isRenew;
        private UserInfo userInfo;
        private final Consumer<UserInfo> consumer;

        /**
         * 构造器
         *
         * @param isRenew  是否刷新凭证
         * @param consumer 结果
         */
        public IamLoginTask(boolean isRenew, Consumer<UserInfo> consumer) {
            this.isRenew = isRenew;
            this.consumer = consumer;
        }

        @Override
        protected String getTitle() {
            return SwingText.CHECK_LOGIN;
        }

        @Nullable
        @Override
        protected Project getProject() {
            return null;
        }

        @Override
        protected void runInBackground(ProgressIndicator indicator) {
            // 获取token
            log.info("Start to obtain user token");
            HttpResponse resp = ApiService.getInstance().getLoginUserToken();
            if (ObjectUtils.isEmpty(resp)) {
                log.info("Get Login User Token fail");
                this.userInfo = new UserInfo();
                tokenInfo = null;
                return;
            }
            KeystoneCreateUserTokenByPasswordResponse keystoneCreateUserTokenByPasswordResponse = CommonUtil.getKeystoneCreateUserTokenByPasswordResponse(
                resp);
            if (ObjectUtils.isEmpty(keystoneCreateUserTokenByPasswordResponse.getToken())
                || ObjectUtils.isEmpty(keystoneCreateUserTokenByPasswordResponse.getToken().getUser())) {
                log.info("Invalid Token.");
                this.userInfo = new UserInfo();
                tokenInfo = null;
                return;
            }

            // 续期
            renewIamToken(keystoneCreateUserTokenByPasswordResponse.getXSubjectToken());

            // 返回登录用户信息
            this.userInfo = UserInfo.builder()
                .id(keystoneCreateUserTokenByPasswordResponse.getToken().getUser().getId())
                .userName(keystoneCreateUserTokenByPasswordResponse.getToken().getUser().getName())
                .domainName(keystoneCreateUserTokenByPasswordResponse.getToken().getUser().getDomain().getName())
                .domainId(keystoneCreateUserTokenByPasswordResponse.getToken().getUser().getDomain().getId()).login(true)
                .build();
        }

        @Override
        protected void runInUi() {
            if (!userInfo.isLogin() || StringUtils.isBlank(userInfo.getUserName())) {
                log.info("Failed to login!");
                CommonNotification.showErrorMessage(SwingText.HC_LOGIN_FAIL);
            } else if (StringUtils.isEmpty(userInfo.getId())) {
                log.info("Success to login: {}", userInfo.getUserName());
                if (!isRenew) {
                    LoginNotification.showUnauthorizedWarningMessage(
                        SwingText.HC_LOGIN_WELCOME + " " + userInfo.getUserName());
                }
            } else {
                log.info("Login Succeed!");
                if (!isRenew) {
                    CommonNotification.showInformationMessage(SwingText.HC_LOGIN_WELCOME + " " + userInfo.getUserName());
                }
            }
            consumer.accept(userInfo);
        }
    }
}
