package com.huawei.snap.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.snap.chat.inline.InlineChatService;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Inline chat with inline diff from its start: the user selects a method, chooses "Inline Chat" in the selection
 * popup, types an instruction in the inline page (its submit message goes through the inline page's router), the
 * stand-in server answers with the selection changed by the instruction in a fenced block, and the change shows as an
 * inline diff that the user accepts (kept) or, on a second round, closes (declined: the code is back as it was).
 */
class InlineChatEditFromActionTest {
    private static final String CODE = "class Main {\n    int add(int a, int b) {\n        return a + b;\n    }\n}\n";

    @Test
    void instructionFromTheInlinePageIsShownAsDiffThenAcceptedOrDeclined(@TempDir Path projectDir) throws Exception {
        Files.writeString(projectDir.resolve("Main.java"), CODE);
        int start = CODE.indexOf("    int add");
        int end = CODE.indexOf("    }\n}") + "    }".length();
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            chat.execute("select Main.java " + start + "-" + end);
            chat.execute("popup Inline Chat");
            assertEquals("true", chat.runInPlugin(Shown.class), chat.output());

            int before = chat.execute("inline {\"type\":\"submit\",\"value\":\"check for overflow\"}");
            String withDiff = awaitDocument(chat, "// check for overflow");
            assertNotNull(withDiff, chat.output().substring(before));
            assertTrue(withDiff.contains("    // check for overflow\n    int add(int a, int b) {\n        return a + b;"),
                withDiff);
            assertEquals("[ADDED]", chat.runInPlugin(Diffs.class));

            chat.execute("action code.chat.inline.accept Main.java");
            assertEquals("false", chat.runInPlugin(Shown.class));
            String accepted = chat.runInPlugin(Document.class);
            assertTrue(accepted.startsWith("class Main {\n    // check for overflow\n    int add"), accepted);

            // a second round on the same method, closed: the comment of this round is declined
            int second = accepted.indexOf("    int add");
            chat.execute("action code.chat.inline.edit Main.java " + second + "-" + (accepted.indexOf("    }\n}") + 5));
            chat.execute("inline {\"type\":\"submit\",\"value\":\"name the sum\"}");
            assertNotNull(awaitDocument(chat, "// name the sum"), chat.output());
            chat.execute("action code.chat.inline.close Main.java");
            assertEquals(accepted, chat.runInPlugin(Document.class));
        }
    }

    private static String awaitDocument(ChatTestHost chat, String text) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            chat.execute("");
            String document = chat.runInPlugin(Document.class);
            if (document.contains(text)) {
                return document;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static Editor editor() {
        Project project = ProjectManager.getInstance().getOpenProjects()[0];
        return FileEditorManager.getInstance(project).getSelectedTextEditor();
    }

    /** Runs inside the plug-in's class loader. */
    public static class Shown implements Callable<String> {
        @Override
        public String call() {
            return String.valueOf(InlineChatService.getInstance(editor().getProject()).isInlineChatShown());
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class Document implements Callable<String> {
        @Override
        public String call() {
            return editor().getDocument().getText();
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class Diffs implements Callable<String> {
        @Override
        public String call() {
            StringBuilder kinds = new StringBuilder();
            InlineChatService.getInstance(editor().getProject()).getCurrentDiffs()
                .forEach(diff -> kinds.append(kinds.length() == 0 ? "" : ", ").append(diff.getChangeType().name()));
            return "[" + kinds + "]";
        }
    }
}
