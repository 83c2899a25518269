/*
 * Acts as the single entry point for the toolkit's identity calls. It reads the signed-in user's
 * domain and projects, gets an IAM token by password, trades a ticket for a device token, and
 * renews tokens. Requests are built in one of two ways: plain clients with hand-written JSON
 * bodies and status checks done here, or getIamClient, which attaches the global credential and a
 * login report so that CommonUtil.callApi can map the reply to a bean. renewToken picks its path
 * from the login type in ToolkitLoginState. The third-party refresh reads the token saved in
 * TokenHelper, so one must have been stored earlier. Failures seen here come back as null or an
 * empty Optional.
 */
package com.huawei.toolkit.service;

import com.google.gson.Gson;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.HcsClient;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.TokenResponse;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.helper.IamLoginHelper;
import com.huawei.toolkit.helper.TokenHelper;
import com.huawei.toolkit.impl.BaseToolkitApiClientManager;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.Domains;
import com.huaweicloud.sdk.iam.v3.model.KeystoneListAuthDomainsResponse;
import com.huaweicloud.sdk.iam.v3.model.KeystoneListProjectsResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供api调用服务
 *
 */
@ApiStatus.Internal
public class ApiService {
    private static final Logger log = LoggerFactory.getLogger(ApiService.class);

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ApiService INSTANCE = new ApiService();

    /**
     * Shared by escapeJson and by every request body this class serialises from a map.
     */
    private static final Gson GSON = new Gson();

    /**
     * Filled once in the static block below and never sent directly: each third-party request
     * copies it into a new map first, so headers added to one request do not leak into the shared
     * one.
     */
    private static final Map<String, String> HAIER_HEADERS = new HashMap<>();

    static {
        HAIER_HEADERS.put("MK-T-Secret", CommonConstants.MK_T_SECRET);
        HAIER_HEADERS.put("X-Request-IP", "127.0.0.1");
    }

    /**
     * 获取ApiService单例
     *
     * @return ApiService
     */
    public static ApiService getInstance() {
        return INSTANCE;
    }

    /**
     * 获取用户信息domain
     *
     * @return Optional Domains
     */
    public Optional<Domains> getLoginUserInfo(LoginType loginType) {
        // An empty Optional is collapsed to null here, so the isEmpty check below covers both a
        // failed call and a missing body.
        KeystoneListAuthDomainsResponse result = callIamApi(CommonConstants.IAM_DOMAIN_URL, loginType,
            KeystoneListAuthDomainsResponse.class).orElse(null);
        if (ObjectUtils.isEmpty(result)) {
            return Optional.empty();
        }
        // When the reply has no domains, a placeholder enabled domain named "Guest" is returned
        // instead of empty, so only a failed call yields empty. Otherwise only the first domain is
        // used.
        if (ObjectUtils.isEmpty(result.getDomains())) {
            return Optional.ofNullable(new Domains().withName("Guest").withEnabled(true));
        }
        return Optional.ofNullable(result.getDomains().get(0));
    }

    /**
     * 构造包含Iam的endpoint的client相关信息的HcsClient
     * @param api api
     * @return HcsClient
     */
    private HcsClient getNewIamClient(String api) {
        return new HcsClient(api);
    }

    /**
     * 获取令牌相关信息
     *
     * @return HttpResponse
     */
    public HttpResponse getLoginUserToken() {
        // The tenant name fills both the user's domain and the scope domain. Each value goes
        // through escapeJson first, so a quote or backslash in a password cannot break the JSON
        // structure.
        ClientApi client = getNewIamClient(CommonConstants.IAM_TOKEN_URL);
        client.withMethod(HttpMethod.POST)
            .withBodyAsString(String.format("{"
                    + "\"auth\":{"
                    + "\"identity\":{"
                    + "\"methods\":[\"password\"],"
                    + "\"password\":{"
                    + "\"user\":{"
                    + "\"domain\":{"
                    + "\"name\":\"%s\""
                    + "},"
                    + "\"name\":\"%s\","
                    + "\"password\":\"%s\""
                    + "}"
                    + "}"
                    + "},"
                    + "\"scope\":{"
                    + "\"domain\":{"
                    + "\"name\":\"%s\""
                    + "}"
                    + "}"
                    + "}"
                    + "}", escapeJson(IamLoginHelper.getTenantName()), escapeJson(IamLoginHelper.getUsername()),
                escapeJson(IamLoginHelper.getPassword()), escapeJson(IamLoginHelper.getTenantName())));
        HttpResponse response = client.syncInvokeHttp();
        // Any non-null reply other than 201 is logged and rejected here, even another 2xx such as
        // 200. The isValidResponse check below therefore only decides between a null reply and a
        // 201.
        if (ObjectUtils.isNotEmpty(response) && 201 != response.getStatusCode()) {
            String responseBody = response.getBodyAsString();
            log.error("login error: {} status code: {}", responseBody, response.getStatusCode());
            return null;
        }
        if (isValidResponse(response)) {
            return response;
        }
        // Reached only when syncInvokeHttp returned no response.
        log.info("Fail to get user token information for IAM from {}.", "/v3/auth/tokens");
        return null;
    }

    /**
     * 转义JSON字符串值中的特殊字符
     *
     * @param value 原始值
     * @return 转义后的值
     */
    private static String escapeJson(String value) {
        // A null value stays null, and String.format then writes the text null into the body.
        if (value == null) {
            return null;
        }
        String quoted = GSON.toJson(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * 通过返回结果检验是否为有效结果
     *
     * @param response HTTP返回结果
     * @return boolean
     */
    private boolean isValidResponse(HttpResponse response) {
        if (ObjectUtils.isEmpty(response)) {
            return false;
        }
        int tokenResponseCode = response.getStatusCode();
        // The accepted range is 200 to 399, so redirect codes count as success and 400 does not.
        return tokenResponseCode >= 200 && tokenResponseCode < 400;
    }

    /**
     * 续期IAM令牌
     *
     * @param token 刷新key
     * @return HttpResponse response
     */
    public HttpResponse renewIamToken(String token) {
        ClientApi client = getNewIamClient(CommonConstants.IAM_ENDPOINT + "/v3.0/OS-CREDENTIAL/securitytokens");
        // The duration is inserted without quotes, so it is sent as a JSON number. The token goes
        // in unchanged as the identity id.
        String parameter = String.format("{"
            + "\"auth\":{"
            + "\"identity\":{"
            + "\"methods\":[\"token\"],"
            + "\"token\":{"
            + "\"id\":\"%s\","
            + "\"duration_seconds\":%s"
            + "}"
            + "}"
            + "}"
            + "}", token, CommonConstants.SESSION_DURATION_SECONDS);
        client.withMethod(HttpMethod.POST).withBodyAsString(parameter);
        HttpResponse response = client.syncInvokeHttp();
        if (isValidResponse(response)) {
            return response;
        }
        log.info("Fail to renew user token information for IAM from {}.", "/v3/auth/tokens");
        return null;
    }

    /**
     * 获取IAM的域下所有项目列表信息及links
     *
     * @return KeystoneListProjectsResponse
     */
    public KeystoneListProjectsResponse getProjectsAndLinks(LoginType loginType) {
        return callIamApi(CommonConstants.IAM_PROJECTS_URL, loginType, KeystoneListProjectsResponse.class)
            .orElse(null);
    }

    /**
     * 通过租户id,用户名获取设备token
     * @param ticketId ticketId
     * @return TokenInfo
     */
    public TokenInfo getTokenByTicket(String ticketId) {
        // In HCS mode the ticket travels in a POST JSON body under ticket_id with no extra
        // headers. Otherwise it is formatted into the endpoint URL and fetched by GET through
        // getNewToken.
        if (CommonConstants.IS_PLUGIN_HCS) {
            String api = CommonConstants.CLOUDIDE_ENDPOINT;
            Map<String, Object> body = new HashMap<>();
            body.put("ticket_id", ticketId);
            return getToken(api, new HashMap<>(), body);
        }
        String api = String.format(CommonConstants.CLOUDIDE_ENDPOINT, ticketId);
        return getNewToken(api, ticketId);
    }

    /**
     * 通过租户id,用户名获取设备token
     * @param ticketId ticketId
     * @return TokenInfo
     */
    public TokenInfo getTokenByThird(String ticketId) {
        // The ticket is sent under the key ticketId with a copy of the shared headers. The reply
        // is wrapped in TokenResponse, and getToken unwraps it.
        String api = CommonConstants.THIRD_ENDPOINT + CommonConstants.THIRD_GET_TOKEN_URL;
        Map<String, String> headers = new HashMap<>();
        headers.putAll(HAIER_HEADERS);
        Map<String, Object> body = new HashMap<>();
        body.put("ticketId", ticketId);
        return getToken(api, headers, body);
    }

    private TokenInfo getToken(String api, Map<String, String> headers, Map<String, Object> body) {
        ClientApi clientApi = initClient(api, headers, body);
        // A missing or unreadable reply becomes null, and only a present TokenResponse is
        // unwrapped to its result.
        TokenResponse response = CommonUtil.callApi(clientApi, TokenResponse.class, false).orElse(null);
        return ObjectUtils.isEmpty(response) ? null : response.getResult();
    }

    private TokenInfo getNewToken(String api, String ticketId) {
        // Uses a plain HcsClient without credentials. Unlike getToken, the reply body is parsed
        // directly as a TokenInfo rather than through a TokenResponse wrapper.
        ClientApi client = getNewIamClient(api);
        client.withMethod(HttpMethod.GET).addHeader("Content-Type", "application/json;charset=UTF-8");
        HttpResponse response = client.syncInvokeHttp();
        if (ObjectUtils.isEmpty(response)) {
            return null;
        }
        int statusCode = response.getStatusCode();
        // Same 200 to 399 acceptance rule as isValidResponse. A bad status or a body that fails to
        // parse yields null.
        if (statusCode < 200 || statusCode >= 400) {
            return null;
        }
        return CommonUtil.covertToBean(response.getBodyAsString(), TokenInfo.class).orElse(null);
    }

    /**
     * 刷新设备token
     * @return TokenInfo
     */
    public TokenInfo renewToken() {
        // Third-party logins take their own refresh path. Every other login type posts a
        // security-token request whose body carries only the duration and no token id. It is sent
        // through getIamClient with the global credential, and the reply is read directly as a
        // TokenInfo.
        if (ToolkitLoginState.getInstance().getLoginType() == LoginType.THIRD) {
            return renewTokenByThird();
        }
        return refreshToken(CommonConstants.IAM_ENDPOINT + "/v3.0/OS-CREDENTIAL/securitytokens", new HashMap<>(),
                String.format("{"
                        + "\"auth\":{"
                        + "\"identity\":{"
                        + "\"methods\":[\"token\"],"
                        + "\"token\":{"
                        + "\"duration_seconds\":%s"
                        + "}"
                        + "}"
                        + "}"
                        + "}", CommonConstants.SESSION_DURATION_SECONDS), false);
    }

    /**
     * 刷新设备token
     * @return TokenInfo
     */
    private TokenInfo renewTokenByThird() {
        String api = CommonConstants.THIRD_ENDPOINT + CommonConstants.THIRD_REFRESH_TOKEN_URL;
        Map<String, String> headers = new HashMap<>();
        headers.putAll(HAIER_HEADERS);
        // The stored token string must parse into a TokenInfo. If nothing is stored or parsing
        // fails, null is returned before any request is made.
        TokenInfo tokenInfo = CommonUtil.covertToBean(TokenHelper.getToken(), TokenInfo.class).orElse(null);
        if (ObjectUtils.isEmpty(tokenInfo)) {
            return null;
        }
        Map<String, String> body = new HashMap<>();
        body.put("thirdSysAccessKey", tokenInfo.getAccess());
        body.put("thirdSysSecretKey", tokenInfo.getSecret());
        body.put("thirdSysToken", tokenInfo.getSecurityToken());
        // Passes true because this endpoint wraps the token in a TokenResponse.
        return refreshToken(api, headers, GSON.toJson(body), true);
    }

    /**
     * 刷新设备token
     * @param api 接口url
     * @param headers 请求头
     * @param body 请求体
     * @param isResponse 返回结果结构
     * @return TokenInfo
     */
    private TokenInfo refreshToken(String api, Map<String, String> headers, String body, boolean isResponse) {
        // Passes a null login type to the login report, since refresh does not depend on how the
        // user signed in.
        ClientApi clientApi = getIamClient(api, null);
        clientApi.withMethod(HttpMethod.POST).addHeaders(headers).withBodyAsString(body);
        // The isResponse flag decides the reply shape: true unwraps TokenResponse.getResult, false
        // maps the JSON straight onto TokenInfo.
        if (isResponse) {
            TokenResponse tokenResponse = CommonUtil.callApi(clientApi, TokenResponse.class, true)
                    .orElse(null);
            return ObjectUtils.isEmpty(tokenResponse) ? null : tokenResponse.getResult();
        }
        return CommonUtil.callApi(clientApi, TokenInfo.class, true).orElse(null);
    }

    /**
     * 初始化接口
     * @param api api
     * @param headers headers
     * @param body body
     * @return ClientApi
     */
    private ClientApi initClient(String api, Map<String, String> headers, Map<String, Object> body) {
        // Always builds a POST whose body is the Gson form of the map, for example
        // {"ticketId":"t1"}.
        return SDKClientService.getInstance().getClient(api, "")
            .withMethod(HttpMethod.POST)
            .addHeaders(headers)
            .withBodyAsString(GSON.toJson(body));
    }

    /**
     * 获取ClientApi
     *
     * @param apiUrl apiUrl
     * @param loginType loginType
     * @return ClientApi
     */
    private ClientApi getIamClient(String apiUrl, LoginType loginType) {
        // The login report string is built from the login type and handed to the client manager,
        // which returns a client carrying the global credential.
        String apiLoginReport = ApigReportService.getInstance().getApigReportStringForLogin(loginType);
        return new BaseToolkitApiClientManager(apiLoginReport).getClientWithCredential(apiUrl,
            CredentialType.GLOBAL);
    }

    /**
     * 调用对应的服务
     * @param apiUrl iamApi访问地址
     * @param loginType loginType 登录方式
     * @param clazz 返回值
     * @param <T> T
     * @return T
     */
    private <T> Optional<T> callIamApi(String apiUrl, LoginType loginType, Class<T> clazz) {
        // Wraps getIamClient and CommonUtil.callApi for the GET-style IAM lookups. An empty
        // Optional means the call or the mapping failed.
        ClientApi clientApi = getIamClient(apiUrl, loginType);
        return CommonUtil.callApi(clientApi, clazz, true);
    }
}
