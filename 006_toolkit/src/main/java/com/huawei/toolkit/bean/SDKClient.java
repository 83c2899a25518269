/*
 * Builds and sends Huawei Cloud SDK HTTP requests through one mutable request builder. Callers
 * chain the with/add methods to fill the builder, then call a syncInvokeHttp variant, which builds
 * the request, decides whether to sign it and hands it to sendRequest. When signing,
 * processAuthParams first adds an X-Project-Id or X-Domain-Id header from the current login, then
 * the credentials sign the request before the shared DefaultHttpClient sends it. Failures are
 * logged with anonymized request details and reach callers as a null response.
 */
package com.huawei.toolkit.bean;

import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.helper.ProxyHelper;
import com.huawei.toolkit.service.LoginService;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.auth.AbstractCredentials;
import com.huaweicloud.sdk.core.exception.ConnectionException;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.FormDataPart;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpRequest;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.core.impl.DefaultHttpClient;
import com.huaweicloud.sdk.iam.v3.model.ProjectResult;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKClient implements ClientApi {
    private final static Logger log = LoggerFactory.getLogger(SDKClient.class);

    /**
     * Built once in init with the proxy settings of that moment; later proxy changes do not reach
     * an existing instance.
     */
    protected DefaultHttpClient httpClient;
    /**
     * Null when built with the endpoint-only constructor, which turns off signing and the login
     * headers.
     */
    protected CredentialType credentialType;
    /**
     * Shared by every call on this instance and never reset, so paths, params and headers,
     * including auth headers added during signing, carry over to later invocations.
     */
    protected HttpRequest.HttpRequestBuilder requestBuilder;
    /**
     * Matched against project names in the login to pick X-Project-Id for BASIC credentials.
     */
    protected String regionId;

    public SDKClient(String endpoint, CredentialType credentialType, String apiReportFormat) {
        init(endpoint, apiReportFormat);
        this.credentialType = credentialType;
        log.info("Successfully initialized SDKClient with endpoint: {}, credentialType: {}", endpoint,
            credentialType.name());
    }

    public SDKClient(String endpoint) {
        init(endpoint, "");
        log.info("Successfully initialized SDKClient without credentialType, endpoint: {}", endpoint);
    }

    private void init(String endpoint, String apiReportFormat) {
        requestBuilder = HttpRequest.newBuilder().withEndpoint(endpoint);
        // Example: apiReportFormat "x" yields User-Agent "DevKit-IntelliJ:x"; the endpoint-only
        // constructor passes an empty string, so no User-Agent is added.
        if (StringUtils.isNotBlank(apiReportFormat)) {
            requestBuilder.addHeader("User-Agent",
                String.format("DevKit-IntelliJ:%s", apiReportFormat));
        }
        httpClient = new DefaultHttpClient(ProxyHelper.getProxyConfigFromSetting());
    }

    /**
     * Each with/add method mutates the shared builder and returns this for chaining; nothing is
     * sent until a syncInvokeHttp call.
     */
    @Override
    public SDKClient withPath(String path) {
        this.requestBuilder.withPath(path);
        return this;
    }

    @Override
    public SDKClient withContentType(String contentType) {
        this.requestBuilder.withContentType(contentType);
        return this;
    }

    @Override
    public SDKClient withMethod(HttpMethod method) {
        this.requestBuilder.withMethod(method);
        return this;
    }

    @Override
    public SDKClient withBodyAsString(String bodyAsString) {
        this.requestBuilder.withBodyAsString(bodyAsString);
        return this;
    }

    @Override
    public SDKClient withBody(InputStream body) {
        this.requestBuilder.withBody(body);
        return this;
    }

    @Override
    public SDKClient addQueryParams(LinkedHashMap<String, List<String>> queryParam) {
        queryParam.forEach((key, value) -> this.requestBuilder.addQueryParam(key, value));
        return this;
    }

    @Override
    public SDKClient addQueryParam(String key, List<String> value) {
        this.requestBuilder.addQueryParam(key, value);
        return this;
    }

    @Override
    public SDKClient addHeader(String key, String value) {
        this.requestBuilder.addHeader(key, value);
        return this;
    }

    @Override
    public SDKClient addHeaders(Map<String, String> headers) {
        this.requestBuilder.addHeaders(headers);
        return this;
    }

    @Override
    public SDKClient addPathParams(LinkedHashMap<String, Object> pathParam) {
        this.requestBuilder.addPathParam(pathParam);
        return this;
    }

    @Override
    public SDKClient addPathParam(String key, Object value) {
        this.requestBuilder.addPathParam(key, value);
        return this;
    }

    @Override
    public SDKClient addFormDataPart(String name, FormDataPart formDataPart) {
        this.requestBuilder.addFormDataPart(name, formDataPart);
        return this;
    }

    @Override
    public SDKClient withFormDataPart(Map<String, FormDataPart<?>> formDataParts) {
        this.requestBuilder.withFormDataPart(formDataParts);
        return this;
    }

    @Override
    public SDKClient withRegionId(String regionId) {
        // Only stored here; it is read during signing, not written into the request.
        this.regionId = regionId;
        return this;
    }

    @Override
    public HttpResponse syncInvokeHttp() {
        return this.syncInvokeHttp(null);
    }

    @Override
    public HttpResponse syncInvokeHttpWithoutAuth() {
        // Always unsigned, even when credentialType is set; SDK errors are swallowed and give
        // null.
        try {
            HttpRequest httpRequest = this.requestBuilder.build();
            return sendRequest(httpRequest, null);
        } catch (SdkException exception) {
            return null;
        }
    }

    @Override
    public HttpResponse syncInvokeHttp(Consumer<SdkException> exceptionCallback) {
        try {
            HttpRequest httpRequest = this.requestBuilder.build();
            // Signs only when the caller set no Authorization header and a credential type exists;
            // e.g. a request carrying its own Authorization header is sent as-is.
            boolean needAuth = StringUtils.isBlank(httpRequest.getHeader("Authorization"))
                && ObjectUtils.isNotEmpty(credentialType);
            return sendRequest(httpRequest, needAuth ? credentials() : null);
        } catch (SdkException exception) {
            // The callback, if any, sees the error; the caller still gets null.
            if (ObjectUtils.isNotEmpty(exceptionCallback)) {
                exceptionCallback.accept(exception);
            }
            return null;
        }
    }

    /**
     * The credentials that sign this client's requests: the HC login's keys.
     */
    protected AbstractCredentials credentials() {
        return CommonUtil.initCredential(this.credentialType);
    }

    /**
     * Returns the raw response for any status, including errors, and null when the client yields
     * none; only exceptions are rethrown, wrapped in SdkException.
     */
    protected HttpResponse sendRequest(HttpRequest httpRequest, AbstractCredentials credentials) {
        try {
            if (ObjectUtils.isNotEmpty(credentials)) {
                // Login headers are added before signing so they are on the request the
                // credentials sign.
                httpRequest = processAuthParams(httpRequest);
                // processAuthRequest is asynchronous; get blocks until the signed request is
                // ready, and its failure lands in the ExecutionException branch.
                httpRequest = credentials.processAuthRequest(httpRequest, this.httpClient).get();
            }
            HttpResponse response = this.httpClient.syncInvokeHttp(httpRequest);
            if (ObjectUtils.isEmpty(response)) {
                log.error("[RESPONSE:NULL] {}", getRequestLogMsg(httpRequest));
                return response;
            }
            int statusCode = response.getStatusCode();
            // Statuses 200 to 399 count as success; e.g. 302 is returned silently, while 404 is
            // logged with the anonymized body and then returned.
            if (statusCode < 200 || statusCode >= 400) {
                log.error("[RESPONSE:{}] {}, response:{}", statusCode, getRequestLogMsg(httpRequest),
                    CommonUtil.anonymize(response.getBodyAsString()));
            }
            return response;
        } catch (InterruptedException | ExecutionException | ConnectionException e) {
            log.error("[EXCEPTION] {}, Execute request switch error, ", getRequestLogMsg(httpRequest), e);
            throw new SdkException(e);
        } catch (Exception e) {
            log.error("[EXCEPTION] {}, Execute request got {}!", getRequestLogMsg(httpRequest), e.getClass(), e);
            throw new SdkException(e);
        }
    }

    /**
     * Returns the request unchanged when there is no credential type or no login; otherwise BASIC
     * credentials get the project header and every other type the domain header.
     */
    protected HttpRequest processAuthParams(HttpRequest httpRequest) {
        if (ObjectUtils.isEmpty(credentialType)) {
            return httpRequest;
        }
        // Reads the login current at send time, so a client created before login picks up the user
        // once logged in.
        LoginInfo userInfo = LoginService.getInstance().getLoginInfo().getValue();
        if (ObjectUtils.isEmpty(userInfo)) {
            log.info("Credential type is {}, but not logged in.", credentialType.name());
            return httpRequest;
        }
        if (CredentialType.BASIC.equals(credentialType)) {
            return processBasicAuthParams(httpRequest, userInfo);
        } else {
            // Builds a fresh request from the builder instead of using the passed one.
            return processGlobalAuthParams(userInfo);
        }
    }

    protected HttpRequest processBasicAuthParams(HttpRequest httpRequest, @NotNull LoginInfo userInfo) {
        if (StringUtils.isEmpty(this.regionId)) {
            log.warn("Didn't set regionId while using Basic credential.");
            return httpRequest;
        }
        if (CollectionUtils.isEmpty(userInfo.getProjects())) {
            log.info("No projects exists in user: {}, id: {}.", userInfo.getUserName(), userInfo.getId());
            return httpRequest;
        }
        // Picks the first project whose name equals the region id; e.g. regionId "r1" with
        // projects named "r0" and "r1" yields the id of "r1", and no match yields an empty string.
        String projectId = userInfo.getProjects().stream()
            .filter(project -> regionId.equals(project.getName()))
            .map(ProjectResult::getId).findFirst().orElse("");
        if (StringUtils.isEmpty(projectId)) {
            log.info("No project found in user: {}, id: {}, region: {}.",
                userInfo.getUserName(), userInfo.getId(), this.regionId);
            return httpRequest;
        }
        // The header goes onto the builder, so the request is rebuilt to include it, and it stays
        // for later calls.
        this.requestBuilder.addHeader("X-Project-Id", projectId);
        return this.requestBuilder.build();
    }

    protected HttpRequest processGlobalAuthParams(@NotNull LoginInfo userInfo) {
        // With no domain id the request is still rebuilt but gains no header.
        if (StringUtils.isNotEmpty(userInfo.getDomainId())) {
            this.requestBuilder.addHeader("X-Domain-Id", userInfo.getDomainId());
        }
        return this.requestBuilder.build();
    }

    /**
     * Log text from endpoint, method and any non-blank path params, query params and body, each
     * passed through a CommonUtil anonymizer; e.g. a bare GET gives "Endpoint:..., Method:GET".
     */
    protected String getRequestLogMsg(HttpRequest httpRequest) {
        if (ObjectUtils.isEmpty(httpRequest)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Endpoint:").append(CommonUtil.anonymizeId(httpRequest.getEndpoint()))
            .append(", Method:").append(httpRequest.getMethod());
        if (StringUtils.isNotBlank(httpRequest.getPathParamsString())) {
            builder.append(", PathParams:").append(CommonUtil.anonymizeId(httpRequest.getPathParamsString()));
        }
        if (StringUtils.isNotBlank(httpRequest.getQueryParamsString())) {
            builder.append(", QueryParams:").append(CommonUtil.anonymizeId(httpRequest.getQueryParamsString()));
        }
        if (StringUtils.isNotBlank(httpRequest.getBodyAsString())) {
            builder.append(", Body:").append(CommonUtil.anonymize(httpRequest.getBodyAsString()));
        }
        return builder.toString();
    }
}
