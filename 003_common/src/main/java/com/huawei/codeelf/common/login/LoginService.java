/*
 * Keeps the plugin's in-memory login state and user identity, sends synchronous HTTP requests
 * through the toolkit platform API client, and routes login actions to the toolkit login service.
 * The identity getters return an empty string unless the isLogin flag is set, so setLogin(true)
 * must come before they expose userName, userId or domainId. Each request method logs the request,
 * times the blocking call, reports failures to the project's FeedBackService and wraps the
 * response in an Optional. handleHeaders builds the shared header map used by the POST path.
 * loginWithoutToolkit parses a JSON message and dispatches on its loginType; the remaining methods
 * show notifications or the plugin tool window.
 */
package com.huawei.codeelf.common.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.helper.AkSkHelper;
import com.huawei.toolkit.helper.IamLoginHelper;
import com.huawei.toolkit.service.OBSClientService;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录请求服务
 */
public class LoginService {
    private static final Logger log = LoggerFactory.getLogger(LoginService.class);


    private boolean serviceStatement;
    /**
     * Single in-memory login flag, false at start; every identity getter checks it through
     * isLogin().
     */
    private boolean isLogin = false;
    /**
     * Identity values are not cleared by setLogin(false); the getters hide them while logged out.
     */
    private String userName = "";
    private String userId = "";
    private String domainId = "";

    /**
     * Application-level service from the platform container, so one instance is shared by all open
     * projects.
     */
    public static LoginService getInstance() {
        return ApplicationManager.getApplication().getService(LoginService.class);
    }

    /**
     * 获取免责声明状态
     *
     * @return statement is true or false
     */
    public boolean getServiceStatement() {
        // Read from the persisted property, not the serviceStatement field; Boolean.parseBoolean
        // gives false when the key is unset or holds anything other than "true" in any letter
        // case.
        return Boolean.parseBoolean(PropertiesComponent.getInstance().getValue("isAgreeDutyFree"));
    }

    /**
     * 设置免责声明状态
     *
     * @param serviceStatement is true or false
     */
    public void setServiceStatement(boolean serviceStatement) {
        // Stored as the string "true" or "false" under the same key that getServiceStatement
        // reads.
        PropertiesComponent.getInstance().setValue("isAgreeDutyFree", String.valueOf(serviceStatement));
    }


    /**
     * 判断是否登录
     *
     * @return isLogin
     */
    public boolean checkLogin(Project project) {
        // The result follows only the in-memory login flag: false while logged out, true
        // otherwise.
        if (!LoginService.getInstance().getLogin()) {
            ApplicationManager.getApplication().invokeLater(() -> {
            });
            return false;
        }
        return true;
    }

    /**
     * 获取是否登录
     *
     * @return isLogin
     */
    public boolean getLogin() {
        return isLogin;
    }

    /**
     * 设置登录状态
     *
     * @param isLogin is true or false
     */
    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    /**
     * 设置用户名
     *
     * @param userName input name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 获取用户ID
     *
     * @return userid
     */
    public String getUserId() {
        // Returns "" while logged out, so a stale id left in the field is never exposed.
        if (isLogin()) {
            return userId;
        }
        return "";
    }

    /**
     * 设置用户ID
     *
     * @param userId input id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 得到域ID
     *
     * @return {@link String}
     */
    public String getDomainId() {
        if (isLogin()) {
            return domainId;
        }
        return "";
    }

    /**
     * 设置域ID
     *
     * @param domainId 域ID
     */
    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    /**
     * 获取账户是否登录
     *
     * @return 是否登录
     */
    public boolean isLogin() {
        // Alias of getLogin(); the identity getters call this form.
        return getLogin();
    }

    /**
     * 获取账号名
     *
     * @return 账号名
     */
    public String getUserName() {
        if (isLogin()) {
            return userName;
        }
        return "";
    }

    /**
     * 获取账号昵称
     *
     * @return 账号昵称
     */
    public String getNickName() {
        // The nickname is the same stored userName value, gated the same way.
        if (isLogin()) {
            return userName;
        }
        return "";
    }

    /**
     * 获取账户ID
     *
     * @return 账号名
     */
    public String getId() {
        // Delegates to getUserName(), so it also yields "" while logged out.
        return getUserName();
    }

    /**
     * 登录账号
     */
    public void login(Project project, String username) {
    }

    /**
     * 登出账号
     */
    public void logout() {
        // Logout runs later on the UI thread through the toolkit login manager; it does not change
        // isLogin here.
        ApplicationManager.getApplication().invokeLater(() ->
                ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getLoginManager().logout());
    }

    /**
     * 获取Cookie
     *
     * @return Cookie
     */
    public String getCookie() {
        return "";
    }

    /**
     * 获取token
     *
     * @return token
     */
    public String getToken() {
        return "";
    }

    /**
     * 获取员工部门信息
     *
     * @return {@link String}
     */
    public String getUserDepart() {
        return "";
    }

    /**
     * 获取员工部门信息
     *
     * @return {@link String}
     */
    public String getEncodeUserDepart() {
        return "";
    }

    public Observable<LoginInfo> getLoginInfos() {
        // Returns the toolkit login manager's observable unchanged; nothing here subscribes to it.
        return ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getLoginManager().getLoginInfos();
    }

    /**
     * 同步Get请求
     *
     * @param url    请求URL
     * @param header 请求header
     * @param params 请求query参数
     * @return HttpResponse
     */
    public Optional<HttpResponse> syncGet(Project project, String url, Map<String, String> header,
                                          LinkedHashMap<String, List<String>> params) {

        // Logs the method, URL, headers and query parameters before the call is made.
        log.info(LogConfigUtil.getRequestInfo("get", url, header, params));

        long beginTime = System.currentTimeMillis();
        // The client is looked up per URL and bound to the GLOBAL credential type.
        ClientApi client = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getApiClientManager()
                .getClientWithCredential(url, CredentialType.GLOBAL);
        // Blocking call; the two timestamps around it measure only the request itself.
        HttpResponse response = client.withMethod(HttpMethod.GET).addHeaders(header).addQueryParams(params)
                .syncInvokeHttp();

        long endTime = System.currentTimeMillis();
        // Cost is end minus begin in milliseconds, e.g. begin 1000 and end 1250 log a cost of 250.
        log.info("Time logger: Get request begin at:{}, end at:{}, cost time:{}", beginTime,
                endTime, endTime - beginTime);

        // Feedback is recorded before the null check, so a null response is reported too when a
        // project is given.
        setFeedBackError(url, response, project);
        // Only a null response becomes empty; a response with an error status is still returned as
        // present.
        if (response != null) {
            return Optional.of(response);
        } else {
            log.error("Get request failed, response is null!");
            return Optional.empty();
        }
    }

    /**
     * 同步Post请求
     *
     * @param url         请求URL
     * @param requestBody 请求body
     * @return HttpResponse
     */
    public Optional<HttpResponse> applySyncPost(Project project, @Nullable String traceId,
                                                String url, String requestBody,
                                                Consumer<SdkException> onError, AgentType agentType) {
        HttpResponse response = null;

        // Headers are built here from traceId and agentType; callers cannot pass extra headers to
        // this method.
        Map<String, String> headers = handleHeaders(traceId, agentType);
        log.info(LogConfigUtil.getRequestInfo("post", url, headers, requestBody));


        long beginTime = System.currentTimeMillis();

        ClientApi client = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getApiClientManager()
                .getClientWithCredential(url, CredentialType.GLOBAL);
        // The caller's SdkException handler is passed to the client call; the null-response branch
        // below still handles the result.
        response = client.withMethod(HttpMethod.POST).addHeaders(headers)
                .withBodyAsString(requestBody)
                .syncInvokeHttp(onError);
        long endTime = System.currentTimeMillis();
        log.info("Time logger: Post request begin at:{}, end at:{}, cost time:{}", beginTime,
                endTime, endTime - beginTime);

        setFeedBackError(url, response, project);
        if (response != null) {
            // The body is pretty-printed only for debug logging; setFeedBackError has already read
            // it once.
            log.debug("response is:{}", LogConfigUtil.getPrettyStrFromStr(response.getBodyAsString()));
            return Optional.of(response);
        } else {
            log.error("Post request failed, response is null!");
            return Optional.empty();
        }
    }

    /**
     * 同步Put请求，不需要认证
     *
     * @param url    请求URL
     * @param header 请求header
     * @param params 请求query参数
     * @return HttpResponse
     */
    public Optional<HttpResponse> syncPutWithoutAuth(Project project, String url, Map<String, String> header,
                                                     LinkedHashMap<String, List<String>> params) {
        // A fixed label replaces the real URL in the log, so the upload URL itself is not written
        // out.
        log.info(LogConfigUtil.getRequestInfo("put", "temp upload url", header, params));

        long beginTime = System.currentTimeMillis();
        // Uses getClient without a credential type, and the call below goes through
        // syncInvokeHttpWithoutAuth.
        ClientApi client = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi().getApiClientManager()
                .getClient(url);
        HttpResponse response = client.withMethod(HttpMethod.PUT).addHeaders(header).addQueryParams(params)
                .syncInvokeHttpWithoutAuth();
        long endTime = System.currentTimeMillis();
        log.info("Time logger: Put request begin at:{}, end at:{}, cost time:{}", beginTime,
                endTime, endTime - beginTime);

        setFeedBackError(url, response, project);
        if (response != null) {
            return Optional.of(response);
        } else {
            log.error("Put request failed, response is null!");
            return Optional.empty();
        }
    }

    /**
     * Does nothing without a project, because FeedBackService is obtained per project. A null
     * response and a status that fails OkHttpUtil.checkResponseCode are both recorded as errors.
     */
    private void setFeedBackError(String url, HttpResponse response, Project project) {
        if (project == null) {
            return;
        }

        if (response == null) {
            FeedBackService.getInstance(project).addError("URL: " + url + " HttpResponse is empty");
            return;
        }

        final int responseCode = response.getStatusCode();
        final String responseBody = response.getBodyAsString();

        if (!OkHttpUtil.checkResponseCode(responseCode)) {
            // The message joins URL, status and body, e.g. "URL: u HTTP CODE: 500; body".
            FeedBackService.getInstance(project).addError("URL: " + url + " HTTP CODE: " + responseCode + "; "
                    + responseBody);
        }
    }

    /**
     * 组装好http的头部信息（agent-type, x-snap-traceid, X-Language, x-auth-token, 插件信息）
     *
     * @param traceId 为空时生成新的traceId
     */
    public static Map<String, String> handleHeaders(@Nullable String traceId, AgentType agentType) {
        // A plain HashMap, so header insertion order is not kept.
        Map<String, String> headers = new HashMap<>();
        if (agentType != null) {
            headers.put("agent-type", agentType.getType());
        }
        // A null, empty or whitespace-only traceId, e.g. "  ", is replaced by a freshly generated
        // trace id.
        headers.put("x-snap-traceid", StringUtils.isNotBlank(traceId) ?
                traceId : TsBotServiceUtil.getNewTraceId());
        headers.put("Accept-Encoding", "");
        headers.put("X-Language", I18nUtil.getXLanguage());
        // The token header is added only when the bundle message is non-empty.
        if (!CommonBundle.message("token").isEmpty()) {
            headers.put("x-auth-token", CommonBundle.message("token"));
        }
        // Plugin info headers go in last, so any of them with the same name overwrites a value set
        // above.
        headers.putAll(PluginInfoUtils.getPluginInfoHeaders());
        return headers;

    }

    /**
     * 登录提示
     */
    public void showLoginTip(Project project, String notifyMessage, NotificationAction action) {
        // Shows a warning through NotificationUtil.warnNotHide titled with the plugin name,
        // carrying the caller's action.
        NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(),
                notifyMessage, action);
    }

    public void showLoginTipListWithClose(Project project, String notifyMessage, NotificationAction action) {
        // Adds a second action next to the caller's one; choosing it expires the notification and
        // sets shouldTip to false in the persistent state.
        NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(),
                notifyMessage, action, new NotificationAction(I18nBundle.message("non.tip.title")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                        notification.expire();
                        CodeElfPersistentState.getInstance().shouldTip = false;
                    }
                });
    }

    /**
     * 未安装ToolKit使用插件方式登录
     *
     * @param messageData 登录数据
     */
    public void loginWithoutToolkit(String messageData) {
        // messageData must be a JSON object with a loginType field. A loginType that matches no
        // branch, or is missing, falls through to the SNAP_ENGINE login.
        JSONObject jsonObject = JSON.parseObject(messageData);
        String loginType = jsonObject.getString("loginType");
        if ("haier".equals(loginType)) {
            // This branch starts the toolkit login with LoginType.THIRD and reads no further
            // fields.
            com.huawei.toolkit.service.LoginService.getInstance().login(LoginType.THIRD);
        } else if ("IAM".equals(loginType)) {
            log.info("login by HUAWEI_IAM");
            // iamUserInfo is itself a JSON string and is parsed a second time to read tenant,
            // userName and password.
            String iamUserInfo = jsonObject.getString("iamUserInfo");
            JSONObject iamUserInfoObject = JSON.parseObject(iamUserInfo);
            String domain = iamUserInfoObject.getString("tenant");
            String userName = iamUserInfoObject.getString("userName");
            String password = iamUserInfoObject.getString("password");
            // 保存iam信息
            IamLoginHelper.saveIamConfigInfo(domain, userName, password);
            // iam登录
            com.huawei.toolkit.service.LoginService.getInstance().loginWithIam(false);
        } else if ("AKSK".equals(loginType)) {
            log.info("login by HUAWEI_AKSK");
            // akskInfo is a nested JSON string holding the access and secret keys.
            String akskInfo = jsonObject.getString("akskInfo");
            JSONObject akskInfoObject = JSON.parseObject(akskInfo);
            String ak = akskInfoObject.getString("access");
            String sk = akskInfoObject.getString("secret");
            // 保存aksk
            AkSkHelper.saveAkSk(ak, sk);
            // 清除缓存的客户端，重新鉴权
            OBSClientService.getInstance().clearCacheClients();
            // Login proceeds only if the saved pair is not empty, and it uses the values read back
            // from AkSkHelper rather than the parsed strings.
            if (!AkSkHelper.checkAkSkIsEmpty()) {
                com.huawei.toolkit.service.LoginService.getInstance().setAkSk(AkSkHelper.getStateAk(), AkSkHelper.getStateSk());
                // aksk登录
                com.huawei.toolkit.service.LoginService.getInstance().login(LoginType.HUAWEI_AKSK);
            }
        } else {
            log.info("login by snap_engine");
            // Default branch for any loginType not matched above.
            com.huawei.toolkit.service.LoginService.getInstance().login(LoginType.SNAP_ENGINE);
        }
    }
    /**
     * 取消登录动作
     */
    public void cancelLogin() {
        log.info("cancel login");
        // Clears the toolkit login service's logging-in flag; no request is aborted here.
        com.huawei.toolkit.service.LoginService.getInstance().getIsLoggingIn().set(false);
    }

    /**
     * 显示插件工具窗口
     */
    public void showLoginDialog(Project project) {
        // Runs later on the UI thread; if the tool window id is not registered for the project,
        // the lookup returns null and nothing is shown.
        ApplicationManager.getApplication().invokeLater(() -> {
            ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
            if (toolWindow != null) {
                toolWindow.show();
            }
        });
    }
}
