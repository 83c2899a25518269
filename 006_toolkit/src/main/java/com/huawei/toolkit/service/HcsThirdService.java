/*
 * Runs a federated sign-in session and keeps it alive. login() fetches a ticket and a login URL on
 * a background task, opens the URL in the default browser, then polls for a token once a second on
 * its own two-thread scheduler until a token arrives, the user cancels, or 180 seconds pass.
 * autoLogin() instead renews a locally saved token. Both success paths end in loginSuccess, which
 * publishes a UserInfo and saves the subject token, and a scheduler started in the constructor
 * renews that token at a fixed interval while one is held. The isLoggingIn flag keeps logins from
 * overlapping, and most changes to it are pushed to isLoggingInfo.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.action.HcsCancelLoginAction;
import com.huawei.toolkit.bean.HcsLoginInfo;
import com.huawei.toolkit.bean.HcsThirdTicketResponse;
import com.huawei.toolkit.bean.UserInfo;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.notification.CommonNotification;
import com.huawei.toolkit.notification.NotificationGroups;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;

import io.reactivex.rxjava3.subjects.ReplaySubject;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 第三方账号登陆 管理类
 *
 */
@ApiStatus.Internal
public class HcsThirdService {
    private static final Logger log = LoggerFactory.getLogger(HcsThirdService.class);
    /**
     * Created eagerly, so the renewal scheduler in the constructor starts when the class is first
     * used.
     */
    private static final HcsThirdService INSTANCE = new HcsThirdService();
    /**
     * Used as the timeout in seconds for one browser login, not as a loop count; with one-second
     * polling that allows about 180 token queries.
     */
    private static final int LOOP_COUNT = 180;
    private static final int TICKET_INTERVAL_SECONDS = 1;
    private static final int POOL_SIZE = 2;

    /**
     * Subject token passed to renewHcsThirdToken and saved through HcsHelper; null after
     * resetLoginStatus.
     */
    private String authToken;
    /**
     * Non-null means logged in: login and autoLogin return early and the renewal task runs only
     * while it is set.
     */
    private KeystoneCreateUserTokenByPasswordResponse token;
    private AtomicBoolean isLoggingIn = new AtomicBoolean(false);
    /**
     * Replays only the latest emission to new subscribers; every emission is the same
     * AtomicBoolean instance, so a subscriber reading it later sees the current value, not the
     * value at emission time.
     */
    private final ReplaySubject<AtomicBoolean> isLoggingInfo = ReplaySubject.createWithSize(1);
    /**
     * Set while a getToken request is in flight, so a tick that comes while a slow query is still
     * running skips instead of sending a second request.
     */
    private AtomicBoolean isLastGetTokenRunning = new AtomicBoolean(false);
    /**
     * Holds the cancel notification of the latest browser login so getToken and loginSuccess can
     * expire it.
     */
    private NotificationService notificationService;
    /**
     * Once set, by the first AUTH.9022 tip or by either logout, the tip is not shown again for the
     * life of the singleton.
     */
    private AtomicBoolean hasShowTip = new AtomicBoolean(false);

    private HcsThirdService() {
        // 定时更新token
        ScheduledExecutorService renewScheduler = Executors.newScheduledThreadPool(1);
        // First renewal runs after RENEWAL_INTERVAL_MINUTES, then at that period; each tick wraps
        // the work in a background task.
        renewScheduler.scheduleAtFixedRate(() -> ProgressManager.getInstance()
                        .run(new Task.Backgroundable(null, SwingText.RENEW_SESSION) {
                            @Override
                            public void run(@NotNull ProgressIndicator indicator) {
                                // Skipped while logged out, so renewToken is never called when no
                                // token is held.
                                if (ObjectUtils.isEmpty(token)) {
                                    return;
                                }

                                log.info("Start to renew HCS federal Token by renewScheduler.");
                                renewToken();
                            }
                        }),
                CommonConstants.RENEWAL_INTERVAL_MINUTES, CommonConstants.RENEWAL_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * 获取HCS第三方登陆manager单例
     */
    public static HcsThirdService getInstance() {
        return INSTANCE;
    }

    /**
     * 点击登陆，打开登陆页面，轮询换票接口
     */
    public void login() {
        // compareAndSet checks and claims the flag in one step, so two quick clicks start only one
        // flow; with a token already held the || short-circuits and the flag is untouched.
        if (ObjectUtils.isNotEmpty(token) || !isLoggingIn.compareAndSet(false, true)) {
            return;
        }
        String domain = HcsToolkitLoginState.getInstance().getHcsDomain();

        // Both the domain and the saved third name must be non-blank; the flag is released without
        // an emission because none announced it.
        if (!isLoginInfoSatisfied(domain)) {
            isLoggingIn.set(false);
            CommonNotification.showInformationMessage(SwingText.HCS_CONFIG_DOMAIN);
            return;
        }

        ProgressManager.getInstance()
                .run(new Task.Backgroundable(null, SwingText.HCS_THIRD_LOGIN_TASK, false) {
                    @Override
                    public void run(@NotNull ProgressIndicator indicator) {
                        // 获取ticket
                        HcsThirdTicketResponse ticketResponse =
                                HcsApiService.getInstance().getHcsThirdTicket(null);

                        // Each early failure clears the flag and emits it, so observers can offer
                        // login again.
                        if (ObjectUtils.isEmpty(ticketResponse)) {
                            CommonNotification.showErrorMessage(SwingText.FAILED_GET_TICKET);
                            isLoggingIn.set(false);
                            isLoggingInfo.onNext(isLoggingIn);
                            return;
                        }

                        String ticket = ticketResponse.getTicket();
                        String providerId = ticketResponse.getProviderId();
                        // 获取登陆链接
                        String loginUrl = HcsApiService.getInstance().getHcsThirdLoginUrl(domain, providerId);
                        if (StringUtils.isEmpty(loginUrl)) {
                            CommonNotification.showErrorMessage(SwingText.FAILED_GET_LOGIN_URL);
                            isLoggingIn.set(false);
                            isLoggingInfo.onNext(isLoggingIn);
                            return;
                        }

                        // Published once a ticket and URL are both obtained; each failure above
                        // clears the flag.
                        isLoggingIn.set(true);
                        isLoggingInfo.onNext(isLoggingIn);

                        // 打开登录界面，轮询换token接口
                        openWebLoginPage(loginUrl, ticket);
                    }
                });
    }

    // 跳转用户本地默认浏览器，打开登录页面，拿ticket查询token
    private void openWebLoginPage(String loginUrl, String ticket) {
        // 跳页面
        try {
            // If browsing is unsupported the page is not opened but polling still starts, and the
            // attempt ends at the timeout.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(loginUrl));
            }

            getTokenSchedule(ticket);
        } catch (IOException | URISyntaxException exception) {
            isLoggingIn.set(false);
            isLoggingInfo.onNext(isLoggingIn);
            CommonNotification.showErrorMessage(
                    "Failed to open the login page. Check the default browser and try again.");
            log.error("[EXCEPTION] {}, Open web page switch error, ",
                    "Failed to open the login page. Check the default browser and try again.", exception);
        }
    }

    // 跳页后，定时查询token
    private void getTokenSchedule(String ticket) {
        // 每1s发一次获取token请求
        // 线程池2个线程
        // 该线程池专门用于登录过程查询token是否登录成功
        ScheduledExecutorService loginScheduler = Executors.newScheduledThreadPool(POOL_SIZE);

        // Fixed delay, first run after one second; a tick does nothing while a query is running or
        // after isLoggingIn has been cleared.
        ScheduledFuture<?> future =
                loginScheduler.scheduleWithFixedDelay(() -> {
                    if (isLastGetTokenRunning.get() || !isLoggingIn.get()) {
                        return;
                    }
                    ProgressManager.getInstance()
                            .run(new Task.Backgroundable(null, SwingText.HCS_THIRD_CHECK_LOGIN, false) {
                                @Override
                                public void run(@NotNull ProgressIndicator indicator) {
                                    // The scheduler is handed to getToken so it can shut polling
                                    // down on success or on the AUTH.9022 error.
                                    getToken(loginScheduler, ticket);
                                }
                            });
                }, TICKET_INTERVAL_SECONDS, TICKET_INTERVAL_SECONDS, TimeUnit.SECONDS);

        NotificationService cancelNotice = showCancelNotification(future, loginScheduler);
        // Kept in the field so getToken and loginSuccess can expire it.
        notificationService = cancelNotice;

        // 在取消按钮没点击且最大等待登陆时间后结束登陆
        loginScheduler.schedule(() -> {
            // The timeout does nothing if the poll has already ended, as after the cancel action.
            if (!future.isDone()) {
                future.cancel(true);
                cancelNotice.cancelNotification();

                // Reports failure only when no token arrived; see executeEndTask.
                executeEndTask(loginScheduler);
                isLastGetTokenRunning.set(false);
            }
        }, LOOP_COUNT, TimeUnit.SECONDS);
    }

    // 创建取消通知
    private NotificationService showCancelNotification(ScheduledFuture<?> future,
                                                       ScheduledExecutorService loginScheduler) {
        Notification notification = NotificationGroups.STICKY_NOTIFICATION_GROUP.createNotification(
                        "Login in progress, click to cancel.", NotificationType.INFORMATION)
                .setTitle(SwingText.PANGU_DOER_TITLE)
                .addAction(new HcsCancelLoginAction(SwingText.CANCEL_LOGIN, () -> {
                    // The isDone guard makes a second click, or a click after the timeout, do
                    // nothing.
                    if (!future.isDone()) {
                        log.info("Federal login canceled.");

                        future.cancel(true);
                        isLoggingIn.set(false);
                        isLoggingInfo.onNext(isLoggingIn);
                        loginScheduler.shutdown();
                        isLastGetTokenRunning.set(false);
                        CommonNotification.showInformationMessage(SwingText.THIRD_LOGIN_CANCEL);
                    }
                }));

        final NotificationService notificationService =
                new NotificationService(notification::notify, project -> notification.expire());
        // Shown right away; the returned wrapper's cancelNotification expires it.
        notificationService.showNotification();

        return notificationService;
    }

    // 查询token，登陆状态存储
    private void getToken(ScheduledExecutorService loginScheduler, String ticketId) {
        // Marked before the request so ticks arriving during it return early.
        isLastGetTokenRunning.set(true);
        final HttpResponse response = HcsApiService.getInstance().getHcsThirdToken(ticketId, null);

        // A null or empty response leaves the flag set, so the next tick asks again.
        if (ObjectUtils.isNotEmpty(response)) {
            // 若返回AUTH.9022错误，且提示框已经展现过了，则不再展现。
            boolean isAuthError = response.getBodyAsString().contains("AUTH.9022");
            // Any non-empty response clears the flag, so later ticks return early even when the
            // body cannot be converted below.
            isLoggingIn.set(false);
            isLoggingInfo.onNext(isLoggingIn);

            // The first AUTH.9022 body stops polling, expires the cancel notice and shows the tip;
            // once hasShowTip is set, the same body falls through to conversion instead.
            if (isAuthError && !hasShowTip.get()) {
                hasShowTip.set(true);
                isLastGetTokenRunning.set(false);
                loginScheduler.shutdown();
                if (ObjectUtils.isNotEmpty(notificationService)) {
                    notificationService.cancelNotification();
                }
                CommonNotification.showInformationMessage(SwingText.THIRD_ERROR_TIP);
                return;
            }

            // The body is parsed into the token bean and the X-Subject-Token header is stored on
            // it; loginSuccess later copies that into authToken.
            KeystoneCreateUserTokenByPasswordResponse resp = CommonUtil.covertToBean(response.getBodyAsString(),
                    KeystoneCreateUserTokenByPasswordResponse.class).orElse(null);
            // On conversion failure polling is left idle with the flag cleared; the 180-second
            // timeout then finds token still null and publishes an empty UserInfo.
            if (ObjectUtils.isEmpty(resp)) {
                log.info("Fail to convert user token information for HCS federal from {}.", CommonConstants.HCS_THIRD_GET_TOKEN);
            } else {
                resp.setXSubjectToken(response.getHeader("X-Subject-Token"));
                token = resp;

                log.info("Token obtained successfully.");
                loginScheduler.shutdown();
                loginSuccess();
            }
        }

        // Reached on every path but the AUTH.9022 return, which clears the flag itself.
        isLastGetTokenRunning.set(false);
    }

    // 通知，线程池关闭
    private void executeEndTask(ScheduledExecutorService loginScheduler) {
        isLoggingIn.set(false);
        isLoggingInfo.onNext(isLoggingIn);
        loginScheduler.shutdown();

        // If a token was obtained before the timeout fired, no failure is reported.
        if (ObjectUtils.isEmpty(token)) {
            HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());
            CommonNotification.showErrorMessage(SwingText.THIRD_TIME_OUT);
            log.info("Log in time out, the empty user information has been sent.");
        }
    }

    /**
     * 自动登陆，使用本地保存的token刷新登陆态
     */
    public void autoLogin() {
        if (isLoggingIn.get() || ObjectUtils.isNotEmpty(token)) {
            return;
        }

        // Runs only when the site flag and the third-first preference are both set.
        if (!CommonConstants.IS_PLUGIN_HCS_SITE || !HcsToolkitLoginState.getInstance().isUseThirdFirst()) {
            return;
        }

        // An empty UserInfo is published before the checks below, so listeners start logged out
        // even when this returns early.
        HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());

        String domain = HcsToolkitLoginState.getInstance().getHcsDomain();
        if (!isLoginInfoSatisfied(domain)) {
            log.info("HCS federal auto login info not satisfied");
            return;
        }

        String localToken = HcsHelper.getThirdToken();
        // Needs both the persisted login flag and a saved token.
        if (!HcsToolkitLoginState.getInstance().isHcsLogin()
                || StringUtils.isEmpty(localToken)) {
            return;
        }

        log.info("Start auto login by HCS federal.");

        // Set directly rather than with compareAndSet; the check at the top is the only guard.
        isLoggingIn.set(true);
        isLoggingInfo.onNext(isLoggingIn);
        ProgressManager.getInstance()
                .run(new Task.Backgroundable(null, SwingText.HCS_THIRD_CHECK_LOGIN, false) {
                    @Override
                    public void run(@NotNull ProgressIndicator indicator) {
                        log.info("hcs third renew token");
                        final KeystoneCreateUserTokenByPasswordResponse newToken = HcsApiService.getInstance()
                                .renewHcsThirdToken(localToken);
                        // Same success test renewToken uses: response, token and user all present.
                        if (!ObjectUtils.isEmpty(newToken)
                                && !ObjectUtils.isEmpty(newToken.getToken())
                                && !ObjectUtils.isEmpty(newToken.getToken().getUser())) {
                            log.info("Federal auto login successfully.");
                            token = newToken;

                            loginSuccess();
                        } else {
                            log.info("Federal auto login failed");
                            CommonNotification.showInformationMessage(SwingText.THIRD_ERROR_MSG);
                        }

                        // Cleared and emitted whether renewal worked or not.
                        isLoggingIn.set(false);
                        isLoggingInfo.onNext(isLoggingIn);
                    }
                });
    }

    // 登陆成功设置登陆状态
    private void loginSuccess() {
        HcsToolkitLoginState.getInstance().setHcsLogin(true);

        if (ObjectUtils.isNotEmpty(notificationService)) {
            notificationService.cancelNotification();
        }
        // Builds the published user from the held token's user id and name.
        UserInfo userInfo = UserInfo.builder()
                .id(token.getToken().getUser().getId())
                .userName(token.getToken().getUser().getName())
                .login(true)
                .build();

        // The header value saved here is what renewToken later sends.
        authToken = token.getXSubjectToken();
        HcsHelper.saveThirdToken(authToken);

        log.info("User {} logs in Successfully, the user information has been sent",
                userInfo.getUserName());
        CommonNotification.showInformationMessage(String.format("Welcome! %s", userInfo.getUserName()));
        // Listeners get the logged-in user only after the token has been saved.
        HcsLoginInfo.getInstance().addLoginInfo(userInfo);
    }


    // 刷新token
    private void renewToken() {
        log.info("Start to automatically refresh the token.");
        final KeystoneCreateUserTokenByPasswordResponse newToken = HcsApiService.getInstance()
                .renewHcsThirdToken(authToken);

        // 账户冻结
        if (ObjectUtils.isNotEmpty(newToken) && "AUTH.3006".equals(newToken.getXSubjectToken())) {
            log.info("Account disable");
            logoutWithInfo();
            return;
        }

        // Renewal counts as failed when the response, its token or its user is missing.
        boolean isRenewFailed = ObjectUtils.isEmpty(newToken)
                || ObjectUtils.isEmpty(newToken.getToken())
                || ObjectUtils.isEmpty(newToken.getToken().getUser());

        // 刷新token失败，且token快过期
        if (isRenewFailed && CommonUtil.checkShouldLogOut(token)) {
            // A failed renewal logs out only when checkShouldLogOut reports the held token near
            // expiry; otherwise the next tick tries again.
            log.info("Token expire at: {}, current time: {}. The remaining validity period of Token is less than 1 hour.",
                    token.getToken().getExpiresAt(), CommonUtil.getCurrentTimeStr());
            CommonNotification.showInformationMessage(SwingText.THIRD_LOGIN_EXPIRE);

            log.info("Failed to automatically refresh the token.");
            logout();
            return;
        }

        // 刷新失败但token仍有效，保留原token
        if (isRenewFailed) {
            return;
        }

        log.info("The token is automatically updated successfully.");
        // Success replaces both the string and the full token and persists the new string.
        authToken = newToken.getXSubjectToken();
        token = newToken;
        HcsHelper.saveThirdToken(authToken);
    }

    /**
     * 登出
     */
    public void logout() {
        // Setting hasShowTip suppresses the AUTH.9022 tip on any later login in this session.
        hasShowTip.set(true);
        HcsToolkitLoginState.getInstance().setHcsLogin(false);
        CommonNotification.showInformationMessage(SwingText.HC_LOGIN_BYE);

        resetLoginStatus();
        log.info("User logged, the empty user information has been sent");
    }

    /**
     * 直接退出登录态
     */
    public void logoutWithInfo() {
        // Like logout but with the refresh-failure message and without the closing log line.
        hasShowTip.set(true);
        HcsToolkitLoginState.getInstance().setHcsLogin(false);
        CommonNotification.showInformationMessage(SwingText.HCS_REFRESH_FAIL);

        resetLoginStatus();
    }

    /**
     * 重置登录态
     */
    public void resetLoginStatus() {
        // Clears only the in-memory tokens; isLoggingIn and the token saved through HcsHelper are
        // left as they are.
        authToken = null;
        token = null;

        HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());

        log.info("Clear login info.");
    }

    // 是否有配置信息
    private boolean isLoginInfoSatisfied(String domain) {
        // Blank means null, empty or whitespace for either value.
        return !StringUtils.isAnyBlank(domain, HcsHelper.getThirdName());
    }

    /**
     * 获取认证Token
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * 获取登陆状态
     */
    public AtomicBoolean getIsLoggingIn() {
        // Returns the live flag, so a caller that sets it changes what login and autoLogin see.
        return isLoggingIn;
    }

    /**
     * 获取登陆状态
     */
    public ReplaySubject<AtomicBoolean> getIsLoggingInfo() {
        // Subscribers receive the latest login-state emission right away.
        return isLoggingInfo;
    }
}
