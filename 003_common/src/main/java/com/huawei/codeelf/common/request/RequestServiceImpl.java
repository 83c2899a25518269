/*
 * Sends the plugin's HTTP requests: one server-sent-event stream for chat, one for code
 * generation, and synchronous POSTs routed through LoginService. Each stream method builds its
 * headers with LoginService.handleHeaders and closes the previous client of its kind. It then gets
 * a new SseClient from the platform API client manager and starts it. The two client fields are
 * the only state, so the close methods act on whichever client of each kind was started last.
 */
package com.huawei.codeelf.common.request;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.login.ToolkitPlatformApiServer;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.sse.SseClient;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络请求接口服务
 */
public class RequestServiceImpl extends RequestService {
    private static final Logger log = LoggerFactory.getLogger(RequestServiceImpl.class);
    /**
     * 60000 times 30 gives 1,800,000, which both streams pass to getSseClient as the timeout.
     */
    private static final int REQUEST_TIMEOUT = 60000 * 30;
    //  私有MaaS-CodeArts请求专用SSEClient-聊天
    private SseClient externalSseClientForChat = null;
    //  i代码专用sseClient
    private SseClient externalSseClientForGodeGeneration = null;


    public RequestServiceImpl(@NotNull Project project) {
        super(project);
    }

    @Override
    public void closeSseClientForChat() {
        // A close failure is logged by message only and not rethrown, so callers can call this
        // whether or not a stream is open.
        if (externalSseClientForChat != null) {
            try {
                externalSseClientForChat.close();
            } catch (Exception exception) {
                log.error(exception.getMessage());
            }
        }
    }

    @Override
    public void closeSseClientForCodeGeneration() {
        if (externalSseClientForGodeGeneration != null) {
            try {
                externalSseClientForGodeGeneration.close();
            } catch (Exception exception) {
                log.error(exception.getMessage());
            }
        }
    }

    @Override
    public void applySseSyncPostForChat(@NotNull String requestId, String url, String body, Consumer<ByteBuffer> callBack, Consumer<Throwable> onError, String taskTitle, String taskRequestType) {
        Map<String, String> headers = LoginService.handleHeaders(requestId, AgentType.AGENT_CHAT);
        // Only the chat-request type gets the heartbeat-enable header. Other task types send the
        // same headers without it.
        if (ChatRequestType.CHAT_REQUEST.getType().equals(taskRequestType)) {
            headers.put("heartbeat-enable", "true");
        }

        log.info(LogConfigUtil.getRequestInfo("post", url, headers, body));
        try {
            // Closing first means a new chat request ends any chat stream this service still holds
            // before replacing the field.
            if (externalSseClientForChat != null) {
                externalSseClientForChat.close();
            }
            externalSseClientForChat = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi()
                    .getApiClientManager().getSseClient("POST", url, REQUEST_TIMEOUT);
            // The caller's callBack, onError and task title are handed to execute as given.
            externalSseClientForChat.withCredentialType(CredentialType.GLOBAL)
                    .addHeaders(headers)
                    .withBodyAsString(body)
                    .execute(callBack, onError, taskTitle);
        } catch (Exception e) {
            // Exceptions thrown while building or starting the stream are logged here and
            // passed to onError.
            log.error("", e);
            onError.accept(e);
        }
    }

    @Override
    public void applySseSyncPostForCodeGeneration(String url, String body, Consumer<ByteBuffer> callBack, Consumer<Throwable> onError, String taskTitle) {
        // Code-generation headers are built with a null request id, unlike chat, and never carry
        // the heartbeat header.
        Map<String, String> headers = LoginService.handleHeaders(null, AgentType.AGENT_CODE);

        log.info(LogConfigUtil.getRequestInfo("post", url, headers, body));
        try {
            if (externalSseClientForGodeGeneration != null) {
                externalSseClientForGodeGeneration.close();
            }
            externalSseClientForGodeGeneration = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi()
                    .getApiClientManager().getSseClient("POST", url, REQUEST_TIMEOUT);
            externalSseClientForGodeGeneration.withCredentialType(CredentialType.GLOBAL)
                    .addHeaders(headers)
                    .withBodyAsString(body)
                    .execute(callBack, onError, taskTitle);
        } catch (Exception e) {
            log.error("", e);
            onError.accept(e);
        }
    }

    @Override
    public Pair<Integer, String> applySyncPost(String url, Map<String, String> headers, Map<String, Object> paramMap, AgentType agentType) throws IOException {
        // The parameter map is sent as a JSON string. The error callback passed here rethrows
        // whatever throwable it receives instead of handling it.
        Optional<HttpResponse> httpResponse = LoginService.getInstance().applySyncPost(project, null, url, JSON.toJSONString(paramMap), throwable -> {
            throw throwable;
        }, agentType);
        // An empty result becomes status -1 with a fixed message. No HTTP reply uses that value,
        // so callers can tell it apart from a real status.
        if (httpResponse.isEmpty()) {
            return new Pair<>(-1, "HttpResponse is empty");
        }
        HttpResponse response = httpResponse.get();
        return new Pair<>(response.getStatusCode(), response.getBodyAsString());
    }
}
