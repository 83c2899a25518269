/*
 * Sends the chat page's feedback form through FeedBackService inside the plug-in's class loader
 * and checks what the shared server's CodebaseModule recorded. Both scenarios use loggedInProject
 * for a project signed with the AKFEEDBACK key pair, form to build the form, and send to wait for
 * a new success notice. The server and the shown-notification list are shared with other test
 * classes, so send removes its notice and the first test removes its picture. Feedbacks are looked
 * up by description, so each description must be unique across the shared server.
 */
package com.huawei.codeelf.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.codeelf.common.PluginTestHost;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.ToolkitPlatformApiServer;
import com.huawei.stubs.server.CodebaseModule;
import com.huawei.stubs.server.LoginModule;
import com.huawei.stubs.server.StandInServer;
import com.huawei.toolkit.impl.BaseToolkitPlatformApi;
import com.huawei.toolkit.service.LoginService;
import com.intellij.notification.Notification;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The feedback form of the chat page, as FeedBackService sends it to the service.
 */
class FeedBackServiceTest {
    /**
     * Shared with other test classes through PluginTestHost, so feedbacks and pictures from other
     * tests may already be present.
     */
    private static StandInServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = PluginTestHost.server();
        server.module(LoginModule.class).addAccount("dom/feedback:secret");
        // The key pair loggedInProject signs with.
        server.module(LoginModule.class).addAccessKey("AKFEEDBACK", "SKFEEDBACK", "dom/feedback");
    }

    @Test
    void pictureWithoutExtensionIsUploadedWithTheFeedback() throws Exception {
        Map<String, Object> result = PluginTestHost.run(PictureWithoutExtension.class);
        assertEquals(true, result.get("sent"));
        // Throws AssertionError if no feedback with this description was recorded.
        JsonNode feedback = feedback("the picture has no extension");
        // taken away from the shared server again: another test counts the pictures of its feedback
        assertTrue(server.module(CodebaseModule.class).getPictures().remove(feedback.path("attachment").asText()) != null,
            "picture uploaded under the name the feedback names");
    }

    @Test
    void historyFeedbackKeepsTheCurrentRequestForTheNextFeedback() throws Exception {
        Map<String, Object> result = PluginTestHost.run(HistoryThenCurrent.class);
        assertEquals(true, result.get("sent"));
        JsonNode history = feedback("an old answer was wrong");
        // A feedback marked as chat history is sent with an empty requestBody, even though a
        // request was recorded beforehand.
        assertEquals("", history.path("requestBody").asText());
        JsonNode current = feedback("the current answer was wrong");
        // The recorded trace id still reaches the later current feedback, so sending the history
        // feedback did not consume it.
        assertEquals("trace-current", current.path("lastTraceId").asText());
        assertTrue(current.path("requestBody").asText().contains("how do I sort a list"), current.toString());
    }

    /**
     * The first recorded feedback whose description matches; throws AssertionError naming the
     * description when none does.
     */
    private static JsonNode feedback(String description) {
        return server.module(CodebaseModule.class).getFeedbacks().stream()
            .filter(body -> description.equals(body.path("description").asText()))
            .findFirst().orElseThrow(() -> new AssertionError("no feedback " + description));
    }

    /**
     * Unlike the form in LoginServiceRequestTest, this one carries isChatHistory and has no
     * contact field.
     */
    private static JSONObject form(String chatId, String description, boolean isChatHistory, List<String> pictures) {
        JSONObject value = new JSONObject();
        value.put("chatId", chatId);
        value.put("description", description);
        value.put("recentConversations", new JSONArray());
        JSONObject form = new JSONObject();
        form.put("feedbackType", "answer");
        form.put("isChatHistory", isChatHistory);
        form.put("feedbackImgsPath", pictures);
        form.put("value", value.toJSONString());
        return form;
    }

    /**
     * Sends the form and waits for the notice that tells the feedback was sent; the notice is taken
     * away again, as other tests wait for a notice of their own feedback.
     */
    private static boolean send(Project project, JSONObject form) throws InterruptedException {
        String sent = I18nBundle.message("chat.feedback.success");
        // Snapshot of the notices already shown, so an older notice with the same text from an
        // earlier send is not counted.
        List<Notification> before = List.copyOf(Notification.getShown());
        FeedBackService.getInstance(project).sendFeedBack(project, form);
        // Polls every 50 ms for up to 10 s and returns false on timeout.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            Optional<Notification> notice = Notification.getShown().stream()
                .filter(shown -> !before.contains(shown) && sent.equals(shown.getContent())).findFirst();
            if (notice.isPresent()) {
                // Removed so that a later send, here or in another test, only finds its own
                // notice.
                Notification.getShown().remove(notice.get());
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Fresh project in a temp directory, platform API installed and keys set before any feedback
     * is sent.
     */
    private static Project loggedInProject() throws Exception {
        Project project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("feedback"));
        ToolkitPlatformApiServer.getInstance().setToolkitPlatformApi(new BaseToolkitPlatformApi(""));
        LoginService.getInstance().setAkSk("AKFEEDBACK", "SKFEEDBACK");
        return project;
    }

    /** Runs inside the plug-in's class loader. */
    public static class PictureWithoutExtension implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Project project = loggedInProject();
            // A fixed name inside a new temp directory, so the file has no extension at all.
            Path picture = Files.createTempDirectory("shots").resolve("screenshot");
            Files.write(picture, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
            Map<String, Object> result = new HashMap<>();
            result.put("sent", send(project, form("chat-1", "the picture has no extension", false,
                List.of(picture.toString()))));
            return result;
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class HistoryThenCurrent implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Project project = loggedInProject();
            // as the chat records its request
            FeedBackService.getInstance(project).setRequestHeaderAndBody(Map.of("x-snap-traceid", "trace-current"),
                Map.of("question", "how do I sort a list"));
            Map<String, Object> result = new HashMap<>();
            // && short-circuits: the current feedback is sent only after the history one reported
            // success, and this order shows the history send leaves the recorded request in place.
            result.put("sent", send(project, form("chat-old", "an old answer was wrong", true, List.of()))
                && send(project, form("chat-now", "the current answer was wrong", false, List.of())));
            return result;
        }
    }
}
