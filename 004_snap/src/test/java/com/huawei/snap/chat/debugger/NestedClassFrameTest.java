/*
 * Checks the debugger hook when the first stack frame belongs to a nested class written as
 * Main$Inner. The test writes a Java file whose nested Inner.run throws, and prints a matching
 * exception to the run console. It expects the debug inlay on that exception line, and expects its
 * click to ask the chat with the outer class's file path and the source of the frame's method.
 */
package com.huawei.snap.chat.debugger;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.snap.chat.ChatTestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The debugger hook with a first frame in a nested class ("Main$Inner"): the chat is asked with the file of the outer
 * class and the method of that frame.
 */
class NestedClassFrameTest {
    @Test
    void nestedClassFrameAsksWithItsFileAndMethod(@TempDir Path projectDir) throws Exception {
        Path main = projectDir.resolve("src/com/demo/Main.java");
        Files.createDirectories(main.getParent());
        Files.writeString(main, "package com.demo;\nclass Main {\n    static class Inner {\n"
            + "        void run() { throw new IllegalStateException(\"boom\"); }\n    }\n"
            + "    public static void main(String[] args) {\n        new Inner().run();\n    }\n}\n");
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            int before = chat.execute("console Exception in thread \"main\" java.lang.IllegalStateException: boom\\n"
                + "\\tat com.demo.Main$Inner.run(Main.java:4)\\n\\tat com.demo.Main.main(Main.java:7)\\n");
            assertNotNull(chat.await(before, "console line 1: [INLINE inlay DebuggerRender", 5_000),
                chat.output().substring(before));
            before = chat.execute("console click 1");
            // The frame names com.demo.Main$Inner, yet the question must carry
            // src/com/demo/Main.java and the text of Inner.run.
            assertNotNull(chat.awaitPage(before, "\"menuTask\":\"code-debug\"", "\"filePath\":\"src/com/demo/Main.java\"",
                "void run() { throw new IllegalStateException"), chat.output().substring(before));
        }
    }
}
