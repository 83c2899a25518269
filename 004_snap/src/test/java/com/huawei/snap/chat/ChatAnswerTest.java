package com.huawei.snap.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Chat: a user signs in through the toolkit (AK/SK against the stand-in server), the chat start-up hears the login,
 * and a question the page sends through its browser's router in the chat tool window is answered as a stream that
 * comes back to the page through
 * window.postMessageForJava. Asked while signed out, the same question gets the code's own login request.
 */
public class ChatAnswerTest {
    @Test
    void questionFromThePageIsAnsweredAsAStreamAfterToolkitLogin(@TempDir Path projectDir) throws Exception {
        Files.writeString(projectDir.resolve("Main.java"), "public class Main {\n}\n");
        try (ChatTestHost chat = ChatTestHost.start(projectDir)) {
            chat.execute("chat {\"type\":\"agreeDisclaimer\"}");
            // the first message opens the chat tool window: it shows the page's browser, whose router takes the message
            assertNotNull(chat.await(0, "tool window huawei.codespiritToolWindow: Chat (", 1_000, "selected, page http"),
                chat.output());
            chat.execute("chat {\"type\":\"addFreeTextQuestion\",\"value\":\"What does class Main do?\"}");
            assertNotNull(chat.await(0, "page <- ", 10_000, "Please log in first."),
                "logged out: the page is asked to log in\n" + chat.output());

            assertEquals(Boolean.TRUE, chat.runInPlugin(ToolkitLogin.class), "toolkit login reached the chat\n"
                + chat.output());
            int before = chat.execute("chat {\"type\":\"addFreeTextQuestion\",\"value\":\"What does class Main do?\"}");
            // the answer streams to the page chunk by chunk, each carrying the text so far, then the answer is done
            assertNotNull(chat.awaitPage(before,
                "\"type\":\"addResponse\",\"utSingleClick\":false,\"value\":\"You asked: What"), chat.output());
            assertNotNull(chat.awaitPage(before, "\"status\":\"completed\",\"type\":\"responseDone\""), chat.output());
        }
    }

    /**
     * Runs inside the plug-in's class loader: the toolkit's AK/SK login, then waits for the chat to hear it.
     */
    public static class ToolkitLogin implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            com.huawei.toolkit.service.LoginService toolkit = com.huawei.toolkit.service.LoginService.getInstance();
            toolkit.setAkSk("AKTEST", "SKTEST");
            toolkit.login(com.huawei.toolkit.bean.enumtype.LoginType.HUAWEI_AKSK);
            long end = System.currentTimeMillis() + 20_000;
            while (System.currentTimeMillis() < end) {
                if (com.huawei.codeelf.common.login.LoginService.getInstance().isLogin()) {
                    return true;
                }
                Thread.sleep(50);
            }
            return false;
        }
    }
}
