package com.huawei.toolkit.sse;

import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.helper.ProjectStructureHelper;
import com.huawei.toolkit.service.LoginService;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.auth.AKSKSigner;
import com.huaweicloud.sdk.core.auth.AbstractCredentials;
import com.huaweicloud.sdk.core.http.FormDataPart;
import com.huaweicloud.sdk.core.http.HttpConfig;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpRequest;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.core.impl.DefaultHttpClient;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.util.net.HttpConfigurable;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.RequestBuilderBase;
import org.asynchttpclient.Response;
import org.asynchttpclient.netty.ssl.DefaultSslEngineFactory;
import org.asynchttpclient.proxy.ProxyServer;
import org.asynchttpclient.request.body.multipart.Part;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSE client
 */
public class SseClient extends RequestBuilderBase<SseClient> implements ClientApi {
    /**
     * Two request paths share this builder state. The async client serves the streaming and
     * codebase calls, and the SDK client serves the upload-index call.
     */
    private static final Logger log = LoggerFactory.getLogger(SseClient.class);

    /**
     * Milliseconds, as AsyncHttpClient expects, so 60000 is a one-minute limit on the request.
     */
    private static final int REQUEST_TIMEOUT = 60000;

    /**
     * 300000 ms is five minutes allowed without data arriving while reading, which bounds the gap
     * between stream events.
     */
    private static final int READ_TIMEOUT = 300000;

    private static final String PROXY_SEPARATOR = ",";

    private static final String PROXY_BLANK = " ";

    /**
     * These are defaults for an event stream with a JSON body. Headers from addHeader are stored
     * here and reach the builders only in initHeader, when a request runs. A later put with the
     * same key replaces a default.
     */
    protected Map<String, String> collectHeaders = new HashMap<String, String>() {{
        put("Accept", "text/event-stream");
        put("Content-Type", "application/json");
        put("Cache-Control", "no-cache");
    }};

    protected CredentialType credentialType;

    protected DefaultAsyncHttpClient httpClient;

    /**
     * This mirrors the request for the SDK client. Every body, query and header path writes both
     * this builder and the inherited async builder, so either client can send the same request.
     */
    protected HttpRequest.HttpRequestBuilder httpRequestBuilder;

    protected DefaultHttpClient httpClientForUploadIndex;

    /**
     * Assigned only by the streaming doExecute overloads, and close() relies on it being set.
     */
    private ListenableFuture<AsyncHandler.State> future;

    private CompletableFuture<Response> codebaseFuture;

    private CompletableFuture<HttpResponse> codebaseFutureForUploadIndex;

    /**
     * Constructor
     *
     * @param method is the method of the request
     * @param url is the url of the request
     */
    public SseClient(@NotNull String method, @NotNull String url) {
        this(method, url, REQUEST_TIMEOUT, READ_TIMEOUT);
    }

    /**
     * Constructor
     *
     * @param method is the method of the request
     * @param url is the url of the request
     * @param requestTimeout is a number to set request time out
     */
    public SseClient(@NotNull String method, @NotNull String url, int requestTimeout) {
        this(method, url, requestTimeout, READ_TIMEOUT);
    }

    /**
     * Constructor
     *
     * @param method is the method of the request
     * @param url is the url of the request
     * @param requestTimeout is a number to set request time out
     * @param readTimeout is a number to set reading time out
     */
    public SseClient(@NotNull String method, @NotNull String url, int requestTimeout, int readTimeout) {
        // false keeps URL encoding on in the inherited async builder.
        super(method, false);
        this.setUrl(url);
        // HttpMethod.valueOf needs the exact enum constant name, so a method such as "get" throws
        // IllegalArgumentException here.
        this.httpRequestBuilder = HttpRequest.newBuilder()
            .withEndpoint(url)
            .withMethod(HttpMethod.valueOf(method));
        this.httpClient = new DefaultAsyncHttpClient(new DefaultAsyncHttpClientConfig.Builder()
            .setSslEngineFactory(initSslFactory())
            .setRequestTimeout(requestTimeout)
            .setReadTimeout(readTimeout)
            .build());
        HttpConfig config = new HttpConfig();
        // Certificate checks stay on for the SDK client used by the upload-index path.
        config.setIgnoreSSLVerification(false);
        this.httpClientForUploadIndex = new DefaultHttpClient(config);

        // setProxyServer is the inherited builder method, so the proxy applies to requests made by
        // build(), not to the SDK client.
        initProxy().ifPresent(this::setProxyServer);
        log.info("Successfully initialized SseClient");
    }

    /**
     * Close the stream when finished
     */
    public void close() {
        // Precondition: a streaming doExecute has run, since future is assigned only there.
        // Completing the future lets the get() waiting in doExecute return.
        future.done();
        log.info("Request in SseClient closed.");
    }

    /**
     * Close the codebase execution
     */
    public void codebaseClose() {
        if (ObjectUtils.isEmpty(codebaseFuture)) {
            return;
        }
        // An interrupting cancel makes the get() in doExecute(AbstractCredentials) throw, so that
        // call returns null.
        codebaseFuture.cancel(true);
        log.debug("Request in SseClient closed.");
    }

    /**
     * Close the codebase execution
     */
    public void codebaseForUploadIndexClose() {
        if (ObjectUtils.isEmpty(codebaseFutureForUploadIndex)) {
            return;
        }
        // The upload-index call waiting in get() then returns null.
        codebaseFutureForUploadIndex.cancel(true);
        log.debug("Request in SseClient closed.");
    }

    /**
     * Set credential type
     *
     * @param credentialType is the credential type
     * @return SseClient instance
     */
    public SseClient withCredentialType(CredentialType credentialType) {
        this.credentialType = credentialType;
        return this;
    }

    /**
     * Set InputStream body
     *
     * @param body is InputStream body of the request
     * @return SseClient instance
     */
    @Override
    public SseClient withBody(InputStream body) {
        super.setBody(body);
        httpRequestBuilder.withBody(body);
        return this;
    }

    /**
     * Set String body
     *
     * @param bodyAsString is String body of the request
     * @return SseClient instance
     */
    @Override
    public SseClient withBodyAsString(String bodyAsString) {
        super.setBody(bodyAsString);
        httpRequestBuilder.withBodyAsString(bodyAsString);
        return this;
    }

    /**
     * Set multiple formData
     *
     * @param parts is parts of multiple formData in AsyncHttpClient
     * @param fromData is a multiple formData in the SDK HttpClient
     * @return SseClient instance
     */
    public SseClient withFormDataPart(List<Part> parts, Map<String, FormDataPart<?>> fromData) {
        // Both builders get the parts. The async one takes Part objects and the SDK one takes a
        // name-to-part map, so callers pass the same content in both forms.
        super.setBodyParts(parts);
        httpRequestBuilder.withFormDataPart(fromData);
        // This is set on the SDK builder directly. doExecuteForUploadIndex drops the JSON default
        // from collectHeaders so that default does not override this type.
        httpRequestBuilder.withContentType("multipart/form-data");
        return this;
    }

    /**
     * Add query parameters
     *
     * @param queryParam is query parameters of a request
     * @return SseClient instance
     */
    @Override
    public SseClient addQueryParams(LinkedHashMap<String, List<String>> queryParam) {
        // The async builder's params are replaced by this map, while the SDK builder has each
        // entry added.
        super.setQueryParams(queryParam);
        queryParam.forEach((key, value) -> httpRequestBuilder.addQueryParam(key, value));
        return this;
    }

    /**
     * Add a header
     *
     * @param key is the key of a header
     * @param value is the value of a header
     * @return SseClient instance
     */
    @Override
    public SseClient addHeader(String key, String value) {
        // Only recorded here; initHeader copies it to both builders when a request runs.
        collectHeaders.put(key, value);
        return this;
    }

    /**
     * Add multiple headers
     *
     * @param headers is a map of headers
     * @return SseClient instance
     */
    @Override
    public SseClient addHeaders(Map<String, String> headers) {
        collectHeaders.putAll(headers);
        return this;
    }

    /**
     * Add content type header
     *
     * @param contentType is the content type header
     * @return SseClient instance
     */
    @Override
    public SseClient withContentType(String contentType) {
        // Goes through collectHeaders, so it replaces the JSON default before the next request
        // runs.
        addHeader("Content-Type", contentType);
        return this;
    }

    /**
     * Execute the SSE request
     *
     * @param callBack is the consumer to process the response
     * @param errorCallBack is the consumer to process the error
     * @param taskTitle is the task title for background running
     */
    public void execute(@NotNull Consumer<ByteBuffer> callBack, @NotNull Consumer<Throwable> errorCallBack,
        String taskTitle) {
        // A null or empty title falls back to a generic one for the progress UI.
        taskTitle = StringUtils.isEmpty(taskTitle) ? "SseClient execute..." : taskTitle;
        // This runs as a background task created with canBeCancelled false. The credential is
        // resolved inside the task, off the calling thread.
        ProgressManager.getInstance()
            .run(new Task.Backgroundable(
                ProjectStructureHelper.getLastFocusProject(),
                taskTitle,
                false) {
                @Override
                public void run(@NotNull ProgressIndicator indicator) {
                    doExecute(callBack,
                        errorCallBack,
                        checkNeeAuth() ? CommonUtil.initCredential(credentialType) : null,
                        indicator);
                }
            });
    }

    /**
     * Execute the codebase request.
     *
     * @return Response
     */
    public Response executeRequest() {
        // Blocks the caller until the response arrives. A null result means the request failed or
        // was cancelled.
        return doExecute(checkNeeAuth() ? CommonUtil.initCredential(credentialType) : null);
    }

    /**
     * Execute the codebase request.
     *
     * @return Response
     */
    public HttpResponse executeRequestForUploadIndex() {
        // Blocks the caller. A null result means the request failed or was cancelled through
        // codebaseForUploadIndexClose.
        return doExecuteForUploadIndex(checkNeeAuth() ? CommonUtil.initCredential(credentialType) : null);
    }

    /**
     * Execute the SSE request with token; currently does nothing
     *
     * @param callBack is the consumer to process the response
     * @param errorCallBack is the consumer to process the error
     * @param taskTitle is the task title for background running
     */
    public void executeWithToken(@NotNull Consumer<ByteBuffer> callBack, @NotNull Consumer<Throwable> errorCallBack,
        String taskTitle) {
    }

    /**
     * Execute the SSE request with a handler
     *
     * @param handler is the SSE handler
     * @param taskTitle is the task title
     */
    public void executeWithHandler(@NotNull SseHandler handler, String taskTitle) {
        executeWithHandler(handler, taskTitle, false);
    }

    /**
     * Execute the SSE request with a handler
     *
     * @param handler is the SSE handler
     * @param taskTitle is the task title
     * @param useToken is the use token
     */
    public void executeWithHandler(@NotNull SseHandler handler, String taskTitle, boolean useToken) {
        taskTitle = StringUtils.isEmpty(taskTitle) ? "SseClient execute..." : taskTitle;
        ProgressManager.getInstance()
            .run(new Task.Backgroundable(
                ProjectStructureHelper.getLastFocusProject(),
                taskTitle,
                false) {
                @Override
                public void run(@NotNull ProgressIndicator indicator) {
                    doExecute(handler,
                        checkNeeAuth() ? CommonUtil.initCredential(credentialType) : null,
                        indicator);
                }
            });
    }

    /**
     * Do the SSE request
     *
     * @param callBack is the consumer to process the response
     * @param errorCallBack is the consumer to process the error
     * @param credential is the credential for the request
     * @param indicator is the indicator to server
     * @throws RuntimeException when execute error
     */
    protected void doExecute(@NotNull Consumer<ByteBuffer> callBack, @NotNull Consumer<Throwable> errorCallBack,
        AbstractCredentials credential, ProgressIndicator indicator) throws RuntimeException {
        // Headers and the signature must be on the builders before build() takes the request.
        beforeExecute(credential);
        try {
            // The close callback ends the stream and reports a manual close to errorCallBack.
            future = httpClient.executeRequest(build(),
                new SseStreamedHandler(callBack, errorCallBack, indicator, () -> {
                    close();
                    errorCallBack.accept(new Throwable("The stream has been manually closed."));
                }));
            // Blocks this background thread until the stream ends, so the task stays shown while
            // events arrive.
            future.get();
        } catch (InterruptedException | ExecutionException exception) {
            // Only logged here; transport errors reach errorCallBack through the handler's
            // onThrowable.
            log.error("[EXCEPTION] Invoke SSE request got {}", exception.getClass());
        } finally {
            // The client is closed after one request, so an instance serves a single execution.
            httpClient.close();
        }
    }

    /**
     * Do the SSE request with a handler
     *
     * @param handler is the SSE handler
     * @param credential is the credential for the request
     * @param indicator is the indicator to server
     * @throws RuntimeException when execute error
     */
    protected void doExecute(@NotNull SseHandler handler, AbstractCredentials credential,
        @NotNull ProgressIndicator indicator) throws RuntimeException {
        beforeExecute(credential);
        try {
            // The indicator is set before the request starts so the handler has it from the first
            // event.
            handler.setIndicator(indicator);
            future = httpClient.executeRequest(build(), handler);
            future.get();
        } catch (InterruptedException | ExecutionException exception) {
            log.error("[EXCEPTION] Invoke SSE request got {}", exception.getClass());
        } finally {
            httpClient.close();
        }
    }

    /**
     * Do the codebase SSE request
     *
     * @param credential is the credential for the request
     * @return Response
     * @throws RuntimeException when execute error
     */
    protected Response doExecute(AbstractCredentials credential) throws RuntimeException {
        beforeExecute(credential);
        try {
            // The future is kept so codebaseClose can cancel it while get() blocks.
            this.codebaseFuture = httpClient.executeRequest(build()).toCompletableFuture();
            return this.codebaseFuture.get();
        } catch (Exception exception) {
            log.error("[EXCEPTION] Invoke SSE request got {}", exception.getMessage());
            return null;
        } finally {
            httpClient.close();
        }
    }

    /**
     * Do the codebase SSE request
     *
     * @param credential is the credential for the request
     * @return Response
     * @throws RuntimeException when execute error
     */
    protected HttpResponse doExecuteForUploadIndex(AbstractCredentials credential) throws RuntimeException {
        // Removed before headers are copied so the JSON default does not replace the multipart
        // type set in withFormDataPart. The removal lasts for this instance.
        this.collectHeaders.remove("Content-Type");
        beforeExecute(credential);
        try {
            this.codebaseFutureForUploadIndex =
                httpClientForUploadIndex.asyncInvokeHttp(httpRequestBuilder.build()).toCompletableFuture();
            return this.codebaseFutureForUploadIndex.get();
        } catch (Exception exception) {
            log.error("[EXCEPTION] Invoke SSE request got {}", exception.getMessage());
            return null;
        } finally {
            httpClient.close();
        }
    }

    /**
     * Add auth headers when needed
     *
     * @param credential is the credential for the request
     */
    private void beforeExecute(AbstractCredentials credential) {
        // Plain headers come first, then the token, then signing. The signer reads the built SDK
        // request, so its signature covers what was added before it.
        initHeader();
        if (ObjectUtils.isNotEmpty(credential)) {
            // A token, when present, is added before signing so it is part of the signed request.
            if (StringUtils.isNotBlank(credential.getSecurityToken())) {
                httpRequestBuilder.addHeader("X-Security-Token", credential.getSecurityToken());
                // The casts select the inherited RequestBuilderBase overload, which writes the
                // async builder. The String overload would only record into collectHeaders.
                this.addHeader((CharSequence) "X-Security-Token", (Object) credential.getSecurityToken());
            }
            // Signing needs both AK and SK; if either is blank the request goes out unsigned.
            if (!StringUtils.isAnyBlank(credential.getAk(), credential.getSk())) {
                // Each header returned by the signer is written to both builders so either client
                // sends it.
                AKSKSigner.sign(httpRequestBuilder.build(), credential)
                    .forEach((key, value) -> {
                        this.addHeader((CharSequence) key, value);
                        httpRequestBuilder.addHeader(key, value);
                    });
            }
        }
    }

    /**
     * Add headers
     */
    private void initHeader() {
        collectHeaders.forEach((key, value) -> {
            this.addHeader((CharSequence) key, (Object) value);
            httpRequestBuilder.addHeader(key, value);
        });
    }

    /**
     * Init ssl factory for client
     *
     * @return DefaultSslEngineFactory
     */
    private DefaultSslEngineFactory initSslFactory() {
        return new DefaultSslEngineFactory();
    }

    /**
     * Init proxy when HttpConfigurable.USE_HTTP_PROXY is true
     *
     * @return ProxyServer
     */
    private Optional<ProxyServer> initProxy() {
        HttpConfigurable httpConfigurable = HttpConfigurable.getInstance();
        // With the IDE proxy turned off, requests connect directly.
        if (!httpConfigurable.USE_HTTP_PROXY) {
            return Optional.empty();
        }
        ProxyServer.Builder builder = new ProxyServer.Builder(httpConfigurable.PROXY_HOST, httpConfigurable.PROXY_PORT);
        String proxyException = StringUtils.isEmpty(httpConfigurable.PROXY_EXCEPTIONS)
            ? ""
            : httpConfigurable.PROXY_EXCEPTIONS.trim().replaceAll(PROXY_BLANK, "");
        if (StringUtils.isNotBlank(proxyException)) {
            builder.setNonProxyHosts(Arrays.asList(proxyException
                .split(PROXY_SEPARATOR)));
        }
        return Optional.of(builder.build());
    }

    /**
     * Check if need auth
     */
    private boolean checkNeeAuth() {
        LoginInfo loginInfo = LoginService.getInstance().getLoginInfo().getValue();
        boolean isLogin = ObjectUtils.isNotEmpty(loginInfo) && loginInfo.isLogin();
        // Auth is added only when the SDK builder has no Authorization header, a credential type
        // was given and the user is logged in.
        return StringUtils.isBlank(httpRequestBuilder.build().getHeader("Authorization"))
            && ObjectUtils.isNotEmpty(credentialType) && isLogin;
    }

    public DefaultAsyncHttpClient getHttpClient() {
        return httpClient;
    }

    public HttpRequest.HttpRequestBuilder getHttpRequestBuilder() {
        return httpRequestBuilder;
    }

    public DefaultHttpClient getHttpClientForUploadIndex() {
        return httpClientForUploadIndex;
    }
}
