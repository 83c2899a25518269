/*
 * Defines the per-project request service. The stream and close methods do nothing here unless a
 * subclass overrides them. Only the four-argument applySyncPost has to be implemented.
 */
package com.huawei.codeelf.common.request;

import com.huawei.codeelf.common.model.AgentType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public abstract class RequestService {
    protected Project project;

    public RequestService(@NotNull Project project) {
        this.project = project;
    }

    @NotNull
    public static RequestService getInstance(@NotNull Project project) {
        // Looks the service up in the given project and casts it, so each project has its own
        // instance.
        return (RequestService) project.getService(RequestService.class);
    }

    public void closeSseClientForChat() {

    }

    public void closeSseClientForCodeGeneration() {

    }

    public void applySseSyncPostForChat(@NotNull String requestId, String url, String body, Consumer<ByteBuffer> callBack, Consumer<Throwable> onError, String taskTitle, String taskRequestType) {

    }

    public void applySseSyncPostForCodeGeneration(String url, String body, Consumer<ByteBuffer> callBack, Consumer<Throwable> onError, String taskTitle) {

    }

    public Pair<Integer, String> applySyncPost(String url, Map<String, String> headers, Map<String, Object> paramMap) throws IOException {
        // Passes a null agent type and leaves the four-argument overload to decide what that
        // means.
        return applySyncPost(url, headers, paramMap, null);
    }

    public abstract Pair<Integer, String> applySyncPost(String url, Map<String, String> headers, Map<String, Object> paramMap, AgentType agentType) throws IOException;
}
