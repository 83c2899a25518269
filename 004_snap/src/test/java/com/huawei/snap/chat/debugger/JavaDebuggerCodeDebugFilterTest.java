package com.huawei.snap.chat.debugger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.snap.chat.ChatTestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The debugger hook: an exception line printed to the run console gets the debug inlay; its click asks the chat with
 * the stack trace and the project method of the first frame. An exception class of the project's files gets it too.
 */
class JavaDebuggerCodeDebugFilterTest {
    @Test
    void exceptionLineGetsInlayThatAsksTheChat(@TempDir Path projectDir) throws Exception {
        Path main = projectDir.resolve("src/com/demo/Main.java");
        Files.createDirectories(main.getParent());
        Files.writeString(main, "package com.demo;\nclass Main {\n    void run() { throw new IllegalStateException(\"boom\"); }\n"
            + "    public static void main(String[] args) {\n        new Main().run();\n    }\n}\n");
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            int before = chat.execute("console Starting\\nException in thread \"main\" java.lang.IllegalStateException: boom\\n"
                + "\\tat com.demo.Main.run(Main.java:3)\\n\\tat com.demo.Main.main(Main.java:6)\\nProcess finished\\n");
            assertNotNull(chat.await(before, "console line 2: [INLINE inlay DebuggerRender", 5_000), chat.output().substring(before));
            before = chat.execute("console click 1");
            // the trace up to its last frame, without the line after it
            String question = chat.awaitPage(before, "\"menuTask\":\"code-debug\"", "\"filePath\":\"src/com/demo/Main.java\"",
                "void run()", "(Main.java:6)\"");
            assertNotNull(question, chat.output().substring(before));
            assertFalse(question.contains("Process finished"), question);
            assertNotNull(chat.awaitPage(before, "\"type\":\"addResponse\"", "You asked: ", "boom"), chat.output().substring(before));
            // an exception class of the project's own files gets the inlay too
            Files.writeString(main.resolveSibling("AppException.java"), "package com.demo;\nclass AppException extends RuntimeException {\n}\n");
            before = chat.execute("console Exception in thread \"main\" com.demo.AppException: bad\\n\\tat com.demo.Main.run(Main.java:3)\\n");
            assertNotNull(chat.await(before, "console line 6: [INLINE inlay DebuggerRender", 5_000), chat.output().substring(before));
        }
    }
}
