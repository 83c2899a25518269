package com.huawei.snap.chat.vcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.snap.chat.ChatTestHost;
import com.huawei.stubs.ide.GitRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Code review: in the edition that offers review (internal, in CLion), after login, reviewing a folder from the
 * project view and a commit with review before check-in ticked put the review service's comments on the chat page;
 * the status bar popup offers to log out.
 */
class CodeReviewTest {
    @Test
    void reviewOfAFolderAndOfACommitAnswersTheComments(@TempDir Path projectDir) throws Exception {
        Files.createDirectories(projectDir.resolve("src"));
        Files.writeString(projectDir.resolve("src/Main.java"),
            "class Main {\n    void run() {\n        System.out.println(1);\n    }\n}\n");
        for (String[] git : new String[][] {{"init", "-q"}, {"add", "."},
            {"-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", "first"}}) {
            assertEquals(0, GitRunner.run(projectDir.toString(), git).exitCode);
        }
        // the README's start for review: -Dcodeelf.release.type=internal and the host's --product CL
        System.setProperty("codeelf.release.type", "internal");
        System.setProperty("idea.product.code", "CL");
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            // positions in the output text (execute answers a byte count, which the comments' own text outruns)
            int before = chat.output().length();
            chat.execute("action code.chat.codeReview src project-view");
            assertNotNull(chat.awaitPage(before, "Main.java/3", "Console output in code"), chat.output().substring(before));
            assertNotNull(chat.awaitPage(before, "\"type\":\"responseDone\""), chat.output().substring(before));

            // changed on disk after the review loaded it: the commit reviews the new text
            Files.writeString(projectDir.resolve("src/Main.java"),
                "class Main {\n    void run() {\n        try { run(); } catch (Exception e) {}\n    }\n}\n");
            before = chat.output().length();
            chat.execute("commit src/Main.java +1 handle the failure");
            assertNotNull(chat.awaitPage(before, "Main.java/3", "The exception is caught and dropped"),
                chat.output().substring(before));
            assertNotNull(chat.await(before, "commit: done", 5_000), chat.output().substring(before));
            // logged in with completion off (this edition's default), the status bar popup offers to log out
            before = chat.execute("statusbar");
            assertNotNull(chat.await(before, "widget ", 5_000, "popup: Log Out | "), chat.output().substring(before));
        }
    }
}
