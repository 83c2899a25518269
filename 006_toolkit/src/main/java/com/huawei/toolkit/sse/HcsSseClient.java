/*
 * SSE client for HCS that runs each request as a non-cancellable background task, titled with the
 * caller's title or a default one and tied to the last focused project. Requests authenticate in
 * one of two ways. Credential mode builds HCS credentials from credentialType. Token mode instead
 * adds an X-Auth-Token header taken from the third-party or the default HCS service, depending on
 * the login state.
 */
package com.huawei.toolkit.sse;

import com.huawei.toolkit.helper.ProjectStructureHelper;
import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.HcsThirdService;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Hcs SseClient
 */
public class HcsSseClient extends SseClient {
    private static final String X_AUTH_TOKEN = "X-Auth-Token";

    public HcsSseClient(@NotNull String method, @NotNull String url) {
        super(method, url);
    }

    public HcsSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout) {
        super(method, url, requestTimeout);
    }

    public HcsSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout,
        @NotNull int readTimeout) {
        super(method, url, requestTimeout, readTimeout);
    }

    @Override
    public void execute(@NotNull Consumer<ByteBuffer> callBack, @NotNull Consumer<Throwable> errorCallBack,
        String taskTitle) {
        // An empty or null title falls back to a generic one, because the progress task needs a
        // title.
        String title = StringUtils.isEmpty(taskTitle) ? "SseClient execute..." : taskTitle;
        // The third argument false makes the task non-cancellable from the progress UI.
        ProgressManager.getInstance().run(new Task.Backgroundable(ProjectStructureHelper.getLastFocusProject(), title
            , false) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Credentials are built inside the background task, off the calling thread, right
                // before the request runs.
                doExecute(callBack, errorCallBack, CommonUtil.initHcsCredential(credentialType), indicator);
            }
        });
    }

    @Override
    public void executeWithToken(@NotNull Consumer<ByteBuffer> callBack, @NotNull Consumer<Throwable> errorCallBack,
        String taskTitle) {
        String title = StringUtils.isEmpty(taskTitle) ? "SseClient execute..." : taskTitle;
        ProgressManager.getInstance().run(new Task.Backgroundable(ProjectStructureHelper.getLastFocusProject(), title
            , false) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) throws RuntimeException {
                // The header must be added before doExecute, which is given a null credential
                // because the token replaces it.
                addToken();
                doExecute(callBack, errorCallBack, null, indicator);
            }
        });

    }

    @Override
    public void executeWithHandler(@NotNull SseHandler handler, String taskTitle) {
        // Uses credential mode, not the token header.
        executeWithHandler(handler, taskTitle, false);
    }

    @Override
    public void executeWithHandler(@NotNull SseHandler handler, String taskTitle, boolean useToken) {
        String title = StringUtils.isEmpty(taskTitle) ? "SseClient execute..." : taskTitle;
        ProgressManager.getInstance().run(new Task.Backgroundable(ProjectStructureHelper.getLastFocusProject(), title
            , false) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                if (useToken) {
                    addToken();
                }
                // Token and credential are exclusive: with useToken the credential is null,
                // otherwise HCS credentials are built.
                doExecute(handler, useToken ? null : CommonUtil.initHcsCredential(credentialType), indicator);
            }
        });
    }

    /**
     * The login state's third-party preference decides which service supplies the token.
     */
    private void addToken() {
        String authToken = HcsToolkitLoginState.getInstance().isUseThirdFirst()
            ? HcsThirdService.getInstance().getAuthToken()
            : HcsService.getInstance().getAuthToken();
        // An empty token adds no header, and the request still goes out without one.
        if (StringUtils.isNotEmpty(authToken)) {
            addHeader(X_AUTH_TOKEN, authToken);
        }
    }
}
