/*
 * Runs three request scenarios inside the plug-in's class loader through PluginTestHost.run. Each
 * scenario is a Callable that returns a map of what it observed, and the outer JUnit test asserts
 * on that map together with what the shared server's CodebaseModule recorded: last headers,
 * feedback bodies and uploaded pictures. The server is static state shared by every test here, and
 * @BeforeAll registers the account and key pairs the callables later select with setAkSk. Two
 * different LoginService classes are used: the imported toolkit one only holds the access and
 * secret key, while the fully qualified common.login one sends the signed requests.
 */
package com.huawei.codeelf.common.login;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.PluginTestHost;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.FeedbackUrlBody;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.service.TsBotService;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.stubs.server.CodebaseModule;
import com.huawei.stubs.server.LoginModule;
import com.huawei.stubs.server.StandInServer;
import com.huawei.toolkit.impl.BaseToolkitPlatformApi;
import com.huawei.toolkit.service.LoginService;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.huaweicloud.sdk.core.http.HttpResponse;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signed requests of the common part reach the service (the stand-in server, at the address
 * env_common.properties names), feedback is uploaded, refused requests are recognised, and an unreachable
 * server's failure reaches the caller's error handler.
 */
class LoginServiceRequestTest {
    private static StandInServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = PluginTestHost.server();
        // Both key pairs below are bound to this account, so requests signed with either of them
        // resolve to the same user.
        server.module(LoginModule.class).addAccount("dom/user:secret");
        server.module(LoginModule.class).addAccessKey("AKTEST", "SKTEST", "dom/user");
        // A second key pair that only RefusedRequests signs with, for its 61 consecutive
        // upload-URL requests.
        server.module(LoginModule.class).addAccessKey("AKLIMIT", "SKLIMIT", "dom/user");
    }

    @Test
    void signedGetAndPostAndFeedbackReachTheService() throws Exception {
        // The map is the only way results cross back from the plug-in's class loader.
        Map<String, Object> result = PluginTestHost.run(SignedRequests.class);
        assertEquals(200, result.get("getStatus"));
        // The URL comes from the FeedbackUrlBody parsed from the GET response, and its path ends
        // with the picture name that was passed to getFeedbackImageUrl.
        assertTrue(String.valueOf(result.get("uploadUrl")).endsWith("/feedback/images/shot.png"));
        assertEquals(200, result.get("postStatus"));
        // Headers of the newest request the module recorded for /feedback; in SignedRequests that
        // is the post made by sendFeedBack, which runs after applySyncPost.
        Map<String, String> headers = server.module(CodebaseModule.class).getLastHeaders("/feedback");
        assertTrue(headers.get("authorization").contains("Access=AKTEST"), "request is signed");
        assertEquals(AgentType.PROMPT_CENTER.getType(), headers.get("agent-type"));
        // Thirty-two lowercase hex characters, so this is a generated trace id and not the
        // "trace-1" that applySyncPost was given.
        assertTrue(headers.get("x-snap-traceid").matches("[0-9a-f]{32}"), "new trace id per feedback post");
        assertEquals("en-us", headers.get("x-language"));
        assertEquals("snap_jetbrains", headers.get("plugin-name"));
        // FeedBackService.sendFeedBack posts the user's feedback with the picture uploaded first
        assertTrue(server.module(CodebaseModule.class).getFeedbacks().stream()
            .anyMatch(body -> "slow answers".equals(body.path("description").asText())
                && body.path("attachment").asText().endsWith(".png")));
        // Exactly one, because FeedBackServiceTest removes the picture it uploads from the same
        // shared server.
        assertEquals(1, server.module(CodebaseModule.class).getPictures().size());
        // The four bytes written to the temp file in SignedRequests must arrive unchanged.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'},
            server.module(CodebaseModule.class).getPictures().values().iterator().next(), "picture sent as PUT body");
    }

    @Test
    void refusedRequestsAreRecognised() throws Exception {
        Map<String, Object> result = PluginTestHost.run(RefusedRequests.class);
        // an unsigned stream is refused with 401, which the chat reports as "not on the allow list"
        assertEquals(true, result.get("streamNotWhiteList"));
        // a request signed with a wrong secret key is refused as well
        assertTrue(String.valueOf(result.get("wrongKeyError")).contains("HTTP CODE: 401"));
        // a failed signed request is kept for the next feedback: URL, code and body
        assertTrue(String.valueOf(result.get("lastError")).contains("HTTP CODE: 429"));
        // Only the 61st getUploadImageUrl call is checked, since the loop overwrites target on
        // every pass.
        assertEquals(true, result.get("refusedTargetIsNull"));
    }

    /** A signed POST whose server cannot be reached hands the failure to the caller's error handler. */
    @Test
    void unreachableServerReachesTheErrorHandler() throws Exception {
        Map<String, Object> result = PluginTestHost.run(Unreachable.class);
        // Exactly one SdkException reaches the handler, and applySyncPost returns an empty
        // Optional.
        assertEquals(1, result.get("errors"));
        assertEquals(false, result.get("response"));
    }

    /** Runs inside the plug-in's class loader. */
    public static class SignedRequests implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            // Each scenario opens its own project in a new temp directory.
            Project project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("signed"));
            // The platform API is installed before any request is made; the empty argument is
            // passed as is.
            ToolkitPlatformApiServer.getInstance().setToolkitPlatformApi(new BaseToolkitPlatformApi(""));
            // Matches the key pair registered in @BeforeAll, so the server accepts the signature.
            LoginService.getInstance().setAkSk("AKTEST", "SKTEST");
            Map<String, Object> result = new HashMap<>();

            // The GET carries the headers handleHeaders builds for PROMPT_CENTER with no base map,
            // plus an empty insertion-ordered map as the last argument.
            Optional<HttpResponse> get = com.huawei.codeelf.common.login.LoginService.getInstance().syncGet(project,
                TsBotServiceUtil.getFeedbackImageUrl("shot.png"),
                com.huawei.codeelf.common.login.LoginService.handleHeaders(null, AgentType.PROMPT_CENTER),
                new LinkedHashMap<>());
            // An empty Optional is recorded as -1, so the outer assertion fails with a status
            // value instead of an exception.
            result.put("getStatus", get.map(HttpResponse::getStatusCode).orElse(-1));
            FeedbackUrlBody target = JSONObject.parseObject(get.get().getBodyAsString(), FeedbackUrlBody.class);
            result.put("uploadUrl", target.getUrl());

            JSONObject feedback = new JSONObject();
            feedback.put("description", "answer was wrong");
            // The trace id is given explicitly here and there is no error handler (null).
            Optional<HttpResponse> post = com.huawei.codeelf.common.login.LoginService.getInstance().applySyncPost(
                project, "trace-1", TsBotServiceUtil.getFeedbackUrl(), feedback.toJSONString(), null,
                AgentType.PROMPT_CENTER);
            result.put("postStatus", post.map(HttpResponse::getStatusCode).orElse(-1));

            // the feedback form of the chat page: text, contact and a picture
            java.nio.file.Path picture = Files.createTempFile("shot", ".png");
            // The file name ends in .png, and the outer test expects the attachment of this
            // feedback to end in .png as well.
            Files.write(picture, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
            JSONObject form = new JSONObject();
            form.put("feedbackType", "answer");
            form.put("contact", "user@example.com");
            // One path, so exactly one picture is uploaded before the feedback is posted.
            form.put("feedbackImgsPath", java.util.List.of(picture.toString()));
            JSONObject value = new JSONObject();
            value.put("chatId", "chat-1");
            value.put("description", "slow answers");
            value.put("recentConversations", new com.alibaba.fastjson.JSONArray());
            // The inner value is nested as a JSON string, not as an object.
            form.put("value", value.toJSONString());
            // Completion is seen through the success notification, not a return value, so the loop
            // below polls for it.
            FeedBackService.getInstance(project).sendFeedBack(project, form);
            String sent = com.huawei.codeelf.common.i18n.I18nBundle.message("chat.feedback.success");
            // Polls every 100 ms for up to 10 s. On timeout it returns anyway, and the server-side
            // assertions then show what is missing.
            long deadline = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < deadline && com.intellij.notification.Notification.getShown().stream()
                .noneMatch(notification -> sent.equals(notification.getContent()))) {
                Thread.sleep(100);
            }
            return result;
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class RefusedRequests implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Project project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("refused"));
            ToolkitPlatformApiServer.getInstance().setToolkitPlatformApi(new BaseToolkitPlatformApi(""));
            Map<String, Object> result = new HashMap<>();

            // not logged in: the stream goes out unsigned
            CompletableFuture<Throwable> streamError = new CompletableFuture<>();
            // The error callback completes the future and the data consumer ignores every buffer,
            // so only the failure is observed.
            RequestService.getInstance(project).applySseSyncPostForChat("req-1", TsBotServiceUtil.getFeedbackUrl(),
                "{\"description\":\"x\"}", buffer -> { }, streamError::complete, "chat", "chat_request");
            // Waits up to 20 s. A timeout throws and fails the test, and isNotWhileList classifies
            // whatever Throwable arrived.
            result.put("streamNotWhiteList", TsBotServiceUtil.isNotWhileList(streamError.get(20, TimeUnit.SECONDS)));

            // signed with a wrong secret key
            LoginService.getInstance().setAkSk("AKTEST", "WRONG");
            // Clears the stored feedback data so that lastError reads only the error of the next
            // step.
            FeedBackService.getInstance(project).clearFeedBackData(project);
            // The return value is ignored; only the error recorded for the next feedback matters.
            TsBotService.getInstance().getUploadImageUrl(project, "w.png");
            result.put("wrongKeyError", lastError(project));

            // signed, but over the service's rate limit
            LoginService.getInstance().setAkSk("AKLIMIT", "SKLIMIT");
            FeedBackService.getInstance(project).clearFeedBackData(project);
            FeedbackUrlBody target = null;
            // 61 requests in a row on one key; only the result of the final call is kept.
            for (int i = 0; i < 61; i++) {
                target = TsBotService.getInstance().getUploadImageUrl(project, "p" + i + ".png");
            }
            result.put("refusedTargetIsNull", target == null);
            // Expected to name HTTP CODE 429, the code of the most recent refusal.
            result.put("lastError", lastError(project));
            return result;
        }

        /**
         * Text of the newest recorded error, or "" when none was recorded, so a contains check
         * then fails.
         */
        private static String lastError(Project project) {
            List<com.huawei.codeelf.common.model.FeedBackBody.Error> errors =
                FeedBackService.getInstance(project).getFeedBackBody().getErrors();
            return errors.isEmpty() ? "" : errors.get(errors.size() - 1).getErrorText();
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class Unreachable implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Project project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("unreachable"));
            ToolkitPlatformApiServer.getInstance().setToolkitPlatformApi(new BaseToolkitPlatformApi(""));
            // This key pair is not registered, but the request never reaches a server, so only the
            // connection failure is observed.
            LoginService.getInstance().setAkSk("AKPOST", "SKPOST");
            int closedPort;
            // Port 0 makes the OS pick a free port, and try-with-resources closes the socket, so
            // nothing is listening there when the post is made.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            // A thread-safe list keeps the count sound whichever thread calls the handler.
            List<SdkException> errors = new CopyOnWriteArrayList<>();
            // Only the presence of a response is kept; the expected result is false.
            boolean response = com.huawei.codeelf.common.login.LoginService.getInstance().applySyncPost(project,
                "trace-1", "http://127.0.0.1:" + closedPort + "/review", "{\"code\":\"int a;\"}", errors::add,
                AgentType.AGENT_CHAT).isPresent();
            Map<String, Object> result = new HashMap<>();
            result.put("errors", errors.size());
            result.put("response", response);
            return result;
        }
    }
}
