package com.huawei.snap.chat;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each editor action run on a selection (or a file, a folder, the fix intention on a problem) after login puts its
 * question with the selected code into the chat, and the asking ones are answered by the server.
 */
class EditorActionsAskTheChatTest {
    private static final String CODE = "public class Main {\n    int add(int a, int b) {\n        return a + b;\n    }\n\n"
        + "    int sub(int a, int b) {\n        return a - b;\n    }\n}\n";

    @Test
    void eachActionSendsItsQuestion(@TempDir Path projectDir) throws Exception {
        Files.writeString(projectDir.resolve("Main.java"), CODE);
        Files.createDirectories(projectDir.resolve("src"));
        Files.writeString(projectDir.resolve("src/Util.java"), "class Util {\n}\n");
        String selection = CODE.indexOf("    int add") + "-" + (CODE.indexOf("    }\n") + 5);
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            for (String id : new String[] {"code.chat.addComment", "code.chat.optimize", "code.chat.explaincode",
                "code.chat.debugcode", "code.chat.generateut"}) {
                int before = chat.execute("action " + id + " Main.java " + selection);
                assertNotNull(chat.await(before, "action " + id + ": ", 5_000, "done"), chat.output().substring(before));
                assertNotNull(chat.awaitPage(before, "return a + b;"), id + "\n" + chat.output().substring(before));
                assertNotNull(chat.awaitPage(before, "\"type\":\"responseDone\""), id + "\n" + chat.output().substring(before));
            }
            // debug on another selection asks about that one, not the code of the question before
            int before = chat.execute("action code.chat.debugcode Main.java " + CODE.indexOf("    int sub") + "-"
                + (CODE.indexOf("    }\n}") + 5));
            assertNotNull(chat.awaitPage(before, "\"type\":\"addResponse\"", "return a - b;"), chat.output().substring(before));
            // the beta switch hides "Optimize Code" from the editor menu, and it is then not run; ticked, it shows again
            chat.execute("settings CodeElf.Plugin Code optimization");
            before = chat.execute("menu Main.java " + selection);
            assertNotNull(chat.await(before, "menu Snap > Optimize Code: hidden", 1_000), chat.output().substring(before));
            before = chat.execute("action code.chat.optimize Main.java " + selection);
            assertNotNull(chat.await(before, "action code.chat.optimize: hidden here", 1_000), chat.output().substring(before));
            chat.execute("settings CodeElf.Plugin Code optimization");
            before = chat.execute("menu Main.java " + selection);
            assertNotNull(chat.await(before, "menu Snap > Optimize Code: shown", 1_000), chat.output().substring(before));
            // translate, a command of the page (hidden from the menu), puts the selection into the page's translate box
            chat.execute("select Main.java " + selection);
            before = chat.execute("chat {\"type\":\"executeCommand\",\"value\":\"code-translation\"}");
            assertNotNull(chat.awaitPage(before, "return a + b;"), chat.output().substring(before));
            assertNotNull(chat.awaitPage(before, "showTranslateOnTextarea"), chat.output().substring(before));
            // summarize runs from the page's command with the text to summarize
            before = chat.execute("chat {\"type\":\"executeCommand\",\"value\":\"613c240060a945299ece0aa6623d2883\","
                + "\"question\":\"int add(int a, int b) { return a + b; }\"}");
            assertNotNull(chat.awaitPage(before, "\"type\":\"addResponse\"", "return a + b;"), chat.output().substring(before));
            // a selection shows the popup from the first start; its "Add to Chat" puts the selection into the chat
            before = chat.execute("select Main.java " + selection);
            assertNotNull(chat.await(before, "popup: Inline Chat", 1_000, "| Add to Chat"), chat.output().substring(before));
            before = chat.execute("popup Add to Chat");
            assertNotNull(chat.awaitPage(before, "sendSelection", "return a + b;"), chat.output().substring(before));
            before = chat.execute("action code.chat.addFileToChat Main.java project-view");
            assertNotNull(chat.awaitPage(before, "Main.java"), chat.output().substring(before));
            before = chat.execute("action code.chat.addFolderToChat src project-view");
            assertNotNull(chat.awaitPage(before, "src"), chat.output().substring(before));

            // the fix intention (Alt+Enter): offered on a line with a compile error, not elsewhere; it asks to fix it
            Files.writeString(projectDir.resolve("Bad.java"), "class Bad {\n    int f() {\n        return\n    }\n}\n");
            before = chat.execute("intention Bad.java 2:5");
            assertNotNull(chat.await(before, "intentions at Bad.java:2:5: 0", 5_000), chat.output().substring(before));
            before = chat.execute("intention Bad.java 4:5");
            assertNotNull(chat.await(before, "intentions at Bad.java:4:5: 1", 5_000), chat.output().substring(before));
            before = chat.execute("intention Bad.java 4:5 1");
            assertNotNull(chat.awaitPage(before, "\"type\":\"addResponse\"", "You asked: ",
                "illegal start of expression"), chat.output().substring(before));
        }
    }
}
