/*
 * Runs the HCS third-party, non-federated login steps over plain HcsClient requests: get a login
 * redirect address, get a ticket, trade the ticket for a token, and renew that token. The ticket,
 * token and renew calls format the domain from HcsToolkitLoginState into their URLs, so it must be
 * set before them. The user and tenant names come from HcsHelper. Each method sends one
 * synchronous request and turns an SdkException, a null reply or an unexpected status into an
 * empty string or null. Specific error codes found in the body are passed back rather than
 * dropped.
 */
package com.huawei.toolkit.service;

import com.google.gson.Gson;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.HcsClient;
import com.huawei.toolkit.bean.HcsThirdTicketResponse;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HcsApiService
 *
 */
@ApiStatus.Internal
public class HcsApiService {
    private static final Logger log = LoggerFactory.getLogger(HcsApiService.class);

    private static final String DOMAIN_SPLITTER = ":";

    private static final HcsApiService INSTANCE = new HcsApiService();

    /**
     * 无联邦公司服务器响应成功的code码
     */
    private static final int HCS_THIRD_LOGIN_SUCCESS_CODE = 310;

    /**
     * The response header whose value getHcsThirdLoginUrl returns as the login address.
     */
    private static final String HCS_THIRD_LOGIN_HEADER_KEY = "hw-idp-redirect";

    private static final String HCS_THIRD_GET_TICKET_KEY = "user_name";

    private static final String HCS_THIRD_GET_TICKET_DOMAIN_KEY = "domain_name";

    private static final String HCS_THIRD_PROVIDER_ID = "provider_id";

    private static final Gson GSON = new Gson();

    /**
     * 获取单例
     *
     * @return HcsApiService
     */
    public static HcsApiService getInstance() {
        return INSTANCE;
    }

    /**
     * 获取无联邦公司的调用地址
     * @param domain domain
     * @param providerId providerId
     * @return String
     */
    public String getHcsThirdLoginUrl(String domain, String providerId) {
        // The domain fills the endpoint template. Provider id and user name go as query
        // parameters, and LinkedHashMap keeps them in insertion order, with each key holding a
        // list of values.
        HcsClient client = new HcsClient(String.format(CommonConstants.HCS_THIRD_GET_LOGIN, domain));
        client.withMethod(HttpMethod.POST);
        LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<>();
        queryParams.computeIfAbsent(HCS_THIRD_PROVIDER_ID, k -> new ArrayList<>()).add(providerId);
        queryParams.computeIfAbsent(HCS_THIRD_GET_TICKET_KEY, k -> new ArrayList<>()).add(HcsHelper.getThirdName());
        client.addQueryParams(queryParams);
        try {
            HttpResponse response = client.syncInvokeHttp();
            if (ObjectUtils.isEmpty(response)) {
                return "";
            }
            if (response.getStatusCode() != HCS_THIRD_LOGIN_SUCCESS_CODE) {
                log.error("get login url error: {}", response.getBodyAsString());
                return "";
            }
            return response.getHeader(HCS_THIRD_LOGIN_HEADER_KEY);
        } catch (SdkException ignored) {
            return "";
        }
    }

    /**
     * 获取无联邦公司票据
     * @return HcsThirdTicketResponse
     */
    public HcsThirdTicketResponse getHcsThirdTicket(String token) {
        // The token is optional and is sent as X-Subject-Token only when non-empty. The query
        // carries both the user name and the tenant name.
        String url = String.format(CommonConstants.HCS_THIRD_GET_TICKET,
                HcsToolkitLoginState.getInstance().getHcsDomain());
        ClientApi client = new HcsClient(url).withMethod(HttpMethod.GET);
        LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<>();
        queryParams.computeIfAbsent(HCS_THIRD_GET_TICKET_KEY, k -> new ArrayList<>()).add(HcsHelper.getThirdName());
        queryParams.computeIfAbsent(HCS_THIRD_GET_TICKET_DOMAIN_KEY, k -> new ArrayList<>())
                .add(HcsHelper.getThirdTenantName());
        client.addQueryParams(queryParams);
        if (StringUtils.isNotEmpty(token)) {
            client.addHeader("X-Subject-Token", token);
        }
        try {
            HttpResponse response = client.syncInvokeHttp();
            if (ObjectUtils.isEmpty(response)) {
                return null;
            }
            // Only 200 is accepted. A body that does not parse into HcsThirdTicketResponse also
            // gives null.
            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                log.error("get ticket error: {}", response.getBodyAsString());
                return null;
            }
            return CommonUtil.covertToBean(response.getBodyAsString(), HcsThirdTicketResponse.class).orElse(null);
        } catch (SdkException ignored) {
            return null;
        }
    }

    /**
     * 获取无联邦公司令牌
     * @param ticket ticket
     * @return HttpResponse
     */
    public HttpResponse getHcsThirdToken(String ticket, String token) {
        String url = String.format(CommonConstants.HCS_THIRD_GET_TOKEN,
                HcsToolkitLoginState.getInstance().getHcsDomain());
        // The ticket is sent as a JSON body built by Gson, for example {"ticket":"abc"}.
        ClientApi client = new HcsClient(url).withMethod(HttpMethod.POST);
        Map<String, Object> body = new HashMap<>();
        body.put("ticket", ticket);
        client.withBodyAsString(GSON.toJson(body));
        if (StringUtils.isNotEmpty(token)) {
            client.addHeader("X-Subject-Token", token);
        }
        try {
            HttpResponse response = client.syncInvokeHttp();
            if (ObjectUtils.isEmpty(response)) {
                return null;
            }
            // A 200 reply is returned whole so the caller can read its headers and body.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return response;
            }
            String responseBody = response.getBodyAsString();
            log.error("get token error: {}", responseBody);
            // A failed reply whose body contains AUTH.9022 is also returned rather than null, so
            // callers must check the status code themselves before treating it as a token.
            if (responseBody.contains("AUTH.9022")) {
                return response;
            }
            return null;
        } catch (SdkException ignored) {
            return null;
        }
    }

    /**
     * 续期无联邦公司令牌
     * @param token 刷新key
     * @return KeystoneCreateUserTokenByPasswordResponse response
     */
    public KeystoneCreateUserTokenByPasswordResponse renewHcsThirdToken(String token) {
        String url = String.format(CommonConstants.HCS_THIRD_RENEW_TOKEN,
                HcsToolkitLoginState.getInstance().getHcsDomain());
        ClientApi client = new HcsClient(url).withMethod(HttpMethod.POST);
        // The token is inserted unchanged as the id under the securitytoken method.
        client.withBodyAsString(String.format("{"
                + "\"auth\":{"
                + "\"identity\":{"
                + "\"methods\":[\"securitytoken\"],"
                + "\"token\":{"
                + "\"id\":\"%s\""
                + "}"
                + "}"
                + "}"
                + "}", token));
        try {
            HttpResponse response = client.syncInvokeHttp();
            if (ObjectUtils.isEmpty(response)) {
                return null;
            }
            // Only 201 counts as success for renewal.
            if (response.getStatusCode() != HttpURLConnection.HTTP_CREATED) {
                String responseBody = response.getBodyAsString();
                log.error("renew token error: {} status code: {}", response.getBodyAsString(),
                        response.getStatusCode());
                // For AUTH.3006, and then AUTH.7002, a synthetic response is returned whose
                // X-Subject-Token holds that error code instead of a token. Callers must compare
                // the subject token against these codes before using it.
                if (StringUtils.isNotEmpty(responseBody) && responseBody.contains("AUTH.3006")) {
                    KeystoneCreateUserTokenByPasswordResponse resp = new KeystoneCreateUserTokenByPasswordResponse();
                    resp.setXSubjectToken("AUTH.3006");
                    return resp;
                }
                if (StringUtils.isNotEmpty(responseBody) && responseBody.contains("AUTH.7002")) {
                    KeystoneCreateUserTokenByPasswordResponse resp = new KeystoneCreateUserTokenByPasswordResponse();
                    resp.setXSubjectToken("AUTH.7002");
                    return resp;
                }
                return null;
            }
            // The new token arrives in the X-Subject-Token response header, not the body, so it is
            // copied onto the parsed bean below.
            KeystoneCreateUserTokenByPasswordResponse resp =
                    CommonUtil.covertToBean(response.getBodyAsString(), KeystoneCreateUserTokenByPasswordResponse.class)
                            .orElse(null);
            if (ObjectUtils.isEmpty(resp)) {
                log.info("Fail to renew user token information for HCS federal from {}.",
                        CommonConstants.HCS_THIRD_RENEW_TOKEN);
                return null;
            } else {
                resp.setXSubjectToken(response.getHeader("X-Subject-Token"));
                return resp;
            }
        } catch (SdkException ignored) {
            return null;
        }
    }
}
