/*
 * Exercises the chat page's commands end to end through one logged-in ChatTestHost that all tests
 * share. Each test sends a command as JSON through send and keeps the output offset it returns. It
 * then waits for page messages written after that offset, so output from earlier commands or tests
 * cannot satisfy a check. The host, temporary project, knowledge folder and home folder are
 * shared, so sessions, rules, votes and settings left by one test stay visible to the others.
 */
package com.huawei.snap.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.stubs.ide.Pages;
import com.huawei.stubs.server.ChatModule;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The chat page's commands, sent through the chat router as the page sends them after login, grouped by what they
 * serve: sessions, pictures and files, web detail pages, votes, rules, models, knowledge, settings. Each checks what
 * comes back to the page (and what reached the server).
 */
class ChatPageCommandsTest {
    /**
     * Created once in start and closed in stop; every test drives this same host.
     */
    private static ChatTestHost chat;

    @BeforeAll
    static void start() throws Exception {
        // the chat keeps its session history under the user's home
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // Two files whose names differ only by Test let the file search show that it picks
        // MainTest.java and not Main.java.
        Path projectDir = Files.createTempDirectory("chat-project");
        Files.writeString(projectDir.resolve("Main.java"), "public class Main {\n}\n");
        Files.writeString(projectDir.resolve("MainTest.java"), "class MainTest {\n}\n");
        // Started logged in because, when signed out, a question only gets the login request back
        // instead of an answer.
        chat = ChatTestHost.startLoggedIn(projectDir);
    }

    @AfterAll
    static void stop() {
        chat.close();
    }

    /**
     * Prefixes the host's chat command and returns the output offset that awaitPage and
     * output().substring use as the start of what this command produced.
     */
    private static int send(String json) throws Exception {
        return chat.execute("chat " + json);
    }

    @Test
    void sessionsNewListRenameShowDelete() throws Exception {
        // a question opens a session on the server; the page then stores it (start, end) and lists the history
        send("{\"type\":\"clearConversation\",\"value\":\"\"}");
        int before = send("{\"type\":\"addFreeTextQuestion\",\"value\":\"first question\"}");
        // The server's answer echoes the question with its task and round; round 1 shows that the
        // question opened a fresh session.
        String answer = chat.awaitPage(before, "\"type\":\"addResponse\"", "first question (task chat, round 1");
        assertNotNull(answer, chat.output().substring(before));
        // Pulls the chatId value out of the answer's JSON; if the field were missing, the regex
        // would not match and the whole answer would be returned.
        String chatId = answer.replaceAll(".*\"chatId\":\"([^\"]+)\".*", "$1");
        assertNotNull(chat.awaitPage(before, "\"type\":\"responseDone\""));

        // The page records a session in two steps: start, with the user message, and end, with the
        // assistant's. Only the end is awaited, and by then the history list must carry the chat
        // id and title.
        send("{\"type\":\"updateSessionInfo\",\"value\":{\"isAddNewSession\":true,\"state\":\"start\",\"chatId\":\""
            + chatId + "\",\"title\":\"first question\",\"messages\":[{\"role\":\"user\",\"content\":\"first question\"}]}}");
        before = send("{\"type\":\"updateSessionInfo\",\"value\":{\"isAddNewSession\":true,\"state\":\"end\",\"chatId\":\""
            + chatId + "\",\"messages\":[{\"role\":\"assistant\",\"content\":\"You asked\"}]}}");
        assertNotNull(chat.awaitPage(before, "returnHistoryList", chatId, "first question"), chat.output().substring(before));

        // Sending only chatId and title renames the stored session.
        before = send("{\"type\":\"updateSessionInfo\",\"value\":{\"chatId\":\"" + chatId + "\",\"title\":\"Renamed\"}}");
        assertNotNull(chat.awaitPage(before, "returnHistoryList", "Renamed"), chat.output().substring(before));

        before = send("{\"type\":\"getSessionInfo\",\"chatId\":\"" + chatId + "\"}");
        // Two awaits: one for a returnSessionInfo mentioning transferring and the stored answer
        // text, and one for a returnSessionInfo mentioning end.
        assertNotNull(chat.awaitPage(before, "returnSessionInfo", "transferring", "You asked"), chat.output().substring(before));
        assertNotNull(chat.awaitPage(before, "returnSessionInfo", "end"));

        // a new session: the next question gets a new session on the server (its round 1 again)
        send("{\"type\":\"clearConversation\",\"value\":\"\"}");
        before = send("{\"type\":\"addFreeTextQuestion\",\"value\":\"second question\"}");
        String second = chat.awaitPage(before, "\"type\":\"addResponse\"", "second question (task chat, round 1");
        assertNotNull(second, chat.output().substring(before));
        // A new session must not reuse the first chat id.
        assertFalse(second.contains(chatId), second);
        assertNotNull(chat.awaitPage(before, "\"type\":\"responseDone\""));

        before = send("{\"type\":\"deleteSessionInfo\",\"chatId\":\"" + chatId + "\"}");
        String list = chat.awaitPage(before, "returnHistoryList");
        assertNotNull(list, chat.output().substring(before));
        // After deletion, the returned history must no longer list the first session.
        assertFalse(list.contains(chatId), list);
    }

    @Test
    void pictureAndFileContextsGoWithTheQuestion() throws Exception {
        // The question value is a list of parts, a text and a base64 picture; the answer reporting
        // 2 message parts shows that both reached the server.
        int before = send("{\"type\":\"addFreeTextQuestion\",\"value\":[{\"type\":\"text\",\"value\":{\"text\":\"what is drawn\"}},"
            + "{\"type\":\"picture\",\"value\":{\"title\":\"shot.png\",\"path\":\"shot.png\","
            + "\"base64\":\"data:image/png;base64,iVBORw0KGgo=\"}}]}");
        assertNotNull(chat.awaitPage(before, "addResponse", "2 message parts"), chat.output().substring(before));

        // The value is a JSON object encoded as a string inside the command, hence the doubled
        // escaping; the same holds for the rule, knowledge and settings commands.
        before = send("{\"type\":\"searchFile\",\"value\":\"{\\\"pageNum\\\":1,\\\"pageSize\\\":10,\\\"keyword\\\":\\\"Test\\\"}\"}");
        String found = chat.awaitPage(before, "returnFileSearchResult");
        assertNotNull(found, chat.output().substring(before));
        // In the result the file names sit inside an escaped JSON string, so a backslash-quote
        // before Main.java would mean the plain Main.java was found too.
        assertTrue(found.contains("MainTest.java") && !found.contains("\\\"Main.java"), found);
    }

    @Test
    void pictureWithAStyleIsCopiedOnTheThemesBackground() throws Exception {
        byte[] svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" style=\"width:10px\"/>".getBytes(StandardCharsets.UTF_8);
        StringBuilder bytes = new StringBuilder();
        // The SVG is sent as its bytes written as comma-separated numbers, so "<s" becomes 60,115.
        for (byte b : svg) {
            bytes.append(bytes.length() == 0 ? "" : ",").append(b);
        }
        int before = send("{\"type\":\"copyImageToClipboard\",\"value\":[" + bytes + "],\"themeColor\":\"#1e1e1e\"}");
        assertNotNull(chat.awaitPage(before, "copySucceed"), chat.output().substring(before));
        // The copy puts the theme colour as background-color in front of the root's existing
        // style.
        assertEquals("background-color:#1e1e1e;width:10px", chat.runInPlugin(CopiedSvgStyle.class));
    }

    /** Runs inside the plug-in's loader: the style of the root of the SVG on the clipboard, read as XML. */
    public static class CopiedSvgStyle implements Callable<String> {
        @Override
        public String call() throws Exception {
            // The clipboard holds the SVG as text; the root element's style attribute is read back
            // after parsing it as XML.
            String svg = (String) CopyPasteManager.getInstance().getContents().getTransferData(DataFlavor.stringFlavor);
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))).getDocumentElement()
                .getAttribute("style");
        }
    }

    @Test
    void aWebDetailPageReplacesThePreviousOneAndItsBrowser() throws Exception {
        // Opening a second detail page must close the first page's browser and show the new one.
        assertEquals("first shown: true, first closed: true, second shown: true", chat.runInPlugin(DetailPages.class));
    }

    /** Runs inside the plug-in's loader: two web detail pages opened one after the other (page's openUrlInEditor). */
    public static class DetailPages implements Callable<String> {
        @Override
        public String call() throws Exception {
            Project project = ProjectManager.getInstance().getOpenProjects()[0];
            Editor first = open(project, "first");
            boolean firstShown = Pages.within(first.getComponent()) != null;
            Editor second = open(project, "second");
            // Pages.within returning null for the first editor's component after the second page
            // opens is read as the first page being closed.
            return "first shown: " + firstShown + ", first closed: " + (Pages.within(first.getComponent()) == null)
                + ", second shown: " + (Pages.within(second.getComponent()) != null);
        }

        private static Editor open(Project project, String title) throws Exception {
            JSONObject page = new JSONObject();
            // The url is percent-encoded, and the title tells the two pages apart.
            page.put("url", "http%3A%2F%2F127.0.0.1%2F" + title);
            page.put("title", title);
            // invokeAndWait opens the page on the event thread and returns only when that is done,
            // so the selected editor read next is the new one.
            SwingUtilities.invokeAndWait(() -> FileUtils.openWebPageOnEditor(page, project));
            return FileEditorManager.getInstance(project).getSelectedTextEditor();
        }
    }

    @Test
    void voteReachesTheServer() throws Exception {
        // The tags field carries a JSON array written as a string.
        int before = send("{\"type\":\"voteForAnswer\",\"answerId\":\"answer-7\",\"action\":\"DISLIKE\","
            + "\"text\":\"wrong\",\"tags\":\"[\\\"inaccurate\\\"]\"}");
        assertNotNull(chat.awaitPage(before, "changeVoteIcon", "answer-7", "DISLIKE"), chat.output().substring(before));
        // The vote reaches the server asynchronously, so the server's vote list is polled every
        // 100 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10_000;
        List<JsonNode> votes = chat.server().module(ChatModule.class).getVotes();
        while (votes.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            votes = chat.server().module(ChatModule.class).getVotes();
        }
        // Exactly one vote is expected, so no other test in the class may vote.
        assertEquals(1, votes.size(), chat.output().substring(before));
        assertTrue(votes.get(0).toString().contains("DISLIKE") && votes.get(0).toString().contains("inaccurate"),
            votes.toString());
    }

    @Test
    void projectRuleAddedListedDeleted() throws Exception {
        int before = send("{\"type\":\"operateRule\",\"value\":\"{\\\"operateType\\\":\\\"add\\\",\\\"ruleInfo\\\":"
            + "{\\\"name\\\":\\\"naming\\\",\\\"content\\\":\\\"Use camel case\\\",\\\"triggerType\\\":\\\"Always\\\"}}\"}");
        assertNotNull(chat.awaitPage(before, "returnAddRuleResult", "\"success\":true"), chat.output().substring(before));
        before = send("{\"type\":\"getProjectRuleList\"}");
        String rules = chat.awaitPage(before, "returnProjectRuleList", "naming");
        assertNotNull(rules, chat.output().substring(before));
        // the page deletes the rule it listed (by its file); the file the add created goes too
        String filePath = rules.replaceAll(".*\"filePath\":\"([^\"]+)\".*", "$1");
        // The listed filePath starts with a slash and is relative to the project, so it is
        // resolved from the project folder after dropping that slash; the file must exist before
        // the delete and be gone after it.
        assertTrue(Files.isRegularFile(chat.projectDir().resolve(filePath.substring(1))), filePath);
        before = send("{\"type\":\"operateRule\",\"value\":\"{\\\"operateType\\\":\\\"delete\\\",\\\"ruleInfo\\\":"
            + "{\\\"name\\\":\\\"naming\\\",\\\"filePath\\\":\\\"" + filePath + "\\\"}}\"}");
        assertNotNull(chat.awaitPage(before, "returnDeleteRuleResult", "\"success\":true"), chat.output().substring(before));
        assertFalse(Files.exists(chat.projectDir().resolve(filePath.substring(1))), filePath);
        before = send("{\"type\":\"getProjectRuleList\"}");
        String after = chat.awaitPage(before, "returnProjectRuleList");
        assertNotNull(after, chat.output().substring(before));
        assertFalse(after.contains("naming"), after);
    }

    @Test
    void modelChoiceIsKeptApartFromTheInlineChats() throws Exception {
        // the page stores its choice per agent as a JSON list; a list with a current DT-Agent entry is kept as it is
        String choice = "[{\\\"agentId\\\":\\\"DT-Agent\\\",\\\"modelId\\\":\\\"model-b\\\",\\\"DTMethodQuickEntry\\\":true,"
            + "\\\"DTMethodQuickEntryVersion\\\":\\\"1.0.0\\\"}]";
        send("{\"type\":\"storeAgentConfig\",\"value\":\"" + choice + "\"}");
        // The inline choice is stored apart from the agent list, so the cache read next must still
        // return model-b from that list.
        send("{\"type\":\"storeAgentConfig\",\"value\":\"model-i\",\"inline\":true}");
        int before = send("{\"type\":\"getAgentConfigCache\"}");
        assertNotNull(chat.awaitPage(before, "returnAgentConfigCache", "model-b"), chat.output().substring(before));
    }

    @Test
    void knowledgeBasesAndTheirItemsAreListed() throws Exception {
        // Two knowledge bases: the search text pay must list payments and not search.
        Files.createDirectories(chat.knowledgeDir().resolve("payments"));
        Files.createDirectories(chat.knowledgeDir().resolve("search"));
        Files.writeString(chat.knowledgeDir().resolve("payments/refunds.md"), "Refunds take five days.");
        int before = send("{\"type\":\"getKnowledgeRepoList\",\"value\":\"{\\\"pageNum\\\":1,\\\"pageSize\\\":10,"
            + "\\\"searchText\\\":\\\"pay\\\"}\"}");
        String repos = chat.awaitPage(before, "returnKnowledgeRepoList", "payments");
        assertNotNull(repos, chat.output().substring(before));
        assertFalse(repos.contains("search"), repos);
        // sn picks the knowledge base, and an empty search text lists all its items, here
        // refunds.md.
        before = send("{\"type\":\"getAssetList\",\"value\":\"{\\\"pageNum\\\":1,\\\"pageSize\\\":10,\\\"sn\\\":\\\"payments\\\","
            + "\\\"searchText\\\":\\\"\\\"}\"}");
        assertNotNull(chat.awaitPage(before, "returnAssetList", "refunds.md"), chat.output().substring(before));
    }

    @Test
    void settingsOfThePageAreKept() throws Exception {
        // The shortcut strategy set here must come back on the next read.
        send("{\"type\":\"updateShortCutKeyStrategy\",\"value\":\"{\\\"type\\\":\\\"ctrlEnter\\\"}\"}");
        int before = send("{\"type\":\"getShortCutKeyStrategy\"}");
        assertNotNull(chat.awaitPage(before, "returnShortCutKeyStrategy", "ctrlEnter"), chat.output().substring(before));

        send("{\"type\":\"saveToCache\",\"value\":\"{\\\"key\\\":\\\"theme\\\",\\\"value\\\":\\\"dark\\\"}\"}");
        before = send("{\"type\":\"getCacheByKey\",\"value\":\"theme\"}");
        String cached = chat.awaitPage(before, "sendCacheValue", "theme");
        assertNotNull(cached, chat.output().substring(before));
        assertTrue(cached.contains("dark"), cached);
        // An unknown key gets no sendCacheValue carrying dark within one second; await returns
        // null when nothing matches in time.
        before = send("{\"type\":\"getCacheByKey\",\"value\":\"unknown\"}");
        assertNull(chat.await(before, "page <- ", 1_000, "sendCacheValue", "dark"));
    }
}
