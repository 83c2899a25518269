/*
 * Runs a login check as a progress task. The background step fetches the user's domain and the
 * project and link list through ApiService and merges them into a UserInfo. The UI step then shows
 * a welcome, warning or failure notification and passes that UserInfo to the caller's consumer.
 * runInUi reads the userInfo field written by runInBackground, so it must run after it.
 */
package com.huawei.toolkit.task;

import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.UserInfo;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.ProgressThreadHelper;
import com.huawei.toolkit.notification.CommonNotification;
import com.huawei.toolkit.notification.LoginNotification;
import com.huawei.toolkit.service.ApiService;
import com.huaweicloud.sdk.iam.v3.model.Domains;
import com.huaweicloud.sdk.iam.v3.model.KeystoneListProjectsResponse;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login task
 */
public class LoginTask extends ProgressThreadHelper {
    private static final Logger log = LoggerFactory.getLogger(LoginTask.class);

    /**
     * Asynchronous acquisition of user information
     */
    private UserInfo userInfo;

    /**
     * Login type
     */
    private LoginType loginType;

    /**
     * Optional; when non-empty, convertToUserInfo takes the user name and user id from it instead
     * of from the domain.
     */
    private TokenInfo tokenInfo;

    /**
     * Asynchronous callback function
     */
    private final Consumer<UserInfo> consumer;

    /**
     * Login task
     *
     * @param loginType   login type
     * @param consumer    Callback function
     */
    public LoginTask(LoginType loginType, Consumer<UserInfo> consumer) {
        this.consumer = consumer;
        this.loginType = loginType;
    }

    /**
     * Login task
     *
     * @param consumer    Callback function
     */
    public LoginTask(Consumer<UserInfo> consumer) {
        // Leaves loginType null, and that null is passed as is to both ApiService calls in
        // runInBackground.
        this.consumer = consumer;
    }

    /**
     * Login task with token information
     *
     * @param loginType   login type
     * @param consumer    Callback function
     * @param tokenInfo   token information
     */
    public LoginTask(LoginType loginType, Consumer<UserInfo> consumer, TokenInfo tokenInfo) {
        this.consumer = consumer;
        this.loginType = loginType;
        this.tokenInfo = tokenInfo;
    }

    @Override
    protected String getTitle() {
        return SwingText.CHECK_LOGIN;
    }

    @Override
    protected @Nullable Project getProject() {
        // Returns no project, so the task is not tied to any open project.
        return null;
    }

    /**
     * IAM obtains the user's name and the information inside the account in the background
     */
    @Override
    protected void runInBackground(ProgressIndicator indicator) {
        log.info("Start to obtain user domain information.");
        // An empty Optional becomes null here, which convertToUserInfo treats as a failed domain
        // lookup.
        Domains userDomain = ApiService.getInstance().getLoginUserInfo(loginType).orElse(null);
        log.info("Start to obtain user project and link information.");
        KeystoneListProjectsResponse keystoneResponse = ApiService.getInstance().getProjectsAndLinks(loginType);
        // Stored in a field rather than returned, because the result is consumed later in runInUi.
        userInfo = convertToUserInfo(userDomain, keystoneResponse);
    }

    /**
     * Get user information asynchronously and pop up prompt information
     */
    @Override
    protected void runInUi() {
        // Success needs both the login flag and a non-blank user name; any other result shows the
        // failure message.
        if (userInfo.isLogin() && !StringUtils.isBlank(userInfo.getUserName())) {
            // A logged-in user without an id gets the unauthorized warning instead of the plain
            // welcome.
            if (StringUtils.isEmpty(userInfo.getId())) {
                log.info("Success to login: {}", userInfo.getUserName());
                LoginNotification.showUnauthorizedWarningMessage(SwingText.HC_LOGIN_WELCOME + " "
                        + userInfo.getUserName());
            } else {
                log.info("Login Succeed!");
                CommonNotification.showInformationMessage(SwingText.HC_LOGIN_WELCOME + " " + userInfo.getUserName());
            }
        } else {
            log.info("Failed to login!");
            CommonNotification.showErrorMessage(SwingText.HC_LOGIN_FAIL);
        }
        // The callback function, init the tree
        consumer.accept(userInfo);
    }

    private UserInfo convertToUserInfo(Domains userDomain, KeystoneListProjectsResponse keystoneResponse) {
        // Both lookups must return non-empty values; if either is missing, no partial UserInfo is
        // built.
        if (ObjectUtils.isNotEmpty(userDomain) && ObjectUtils.isNotEmpty(keystoneResponse)) {
            log.info("Obtaining user domain, project and link information succeeded.");
            return UserInfo.builder()
                    .login(true)
                    .userName(ObjectUtils.isNotEmpty(tokenInfo) ? tokenInfo.getUserName() : userDomain.getName())
                    .domainName(userDomain.getName())
                    .id(ObjectUtils.isNotEmpty(tokenInfo) ? tokenInfo.getUserId() : userDomain.getId())
                    .domainId(userDomain.getId())
                    .description(userDomain.getDescription())
                    .enabled(userDomain.getEnabled())
                    .projects(keystoneResponse.getProjects())
                    .links(keystoneResponse.getLinks())
                    .build();
        }
        // Builds a message naming which lookups failed; for example, when both are missing it
        // gives "Fail to obtain user domain project and link information."
        StringBuilder errorContent = new StringBuilder("Fail to obtain user ");
        if (ObjectUtils.isEmpty(userDomain)) {
            errorContent.append("domain ");
        }
        if (ObjectUtils.isEmpty(keystoneResponse)) {
            errorContent.append("project and link ");
        }
        errorContent.append("information.");
        log.error(errorContent.toString());
        // Returns a fresh UserInfo rather than null, so runInUi can call its getters without a
        // null check.
        return new UserInfo();
    }
}
