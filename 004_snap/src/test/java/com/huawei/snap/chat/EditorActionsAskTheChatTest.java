package com.huawei.snap.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.snap.chat.action.CodeProblemIntentionAction;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each editor action run on a selection (or a file, a folder, the fix intention on a problem) after login puts its
 * question with the selected code into the chat, and the asking ones are answered by the server.
 */
class EditorActionsAskTheChatTest {
    private static final String CODE = "public class Main {\n    int add(int a, int b) {\n        return a + b;\n    }\n}\n";

    @Test
    void eachActionSendsItsQuestion(@TempDir Path projectDir) throws Exception {
        Files.writeString(projectDir.resolve("Main.java"), CODE);
        Files.createDirectories(projectDir.resolve("src"));
        Files.writeString(projectDir.resolve("src/Util.java"), "class Util {\n}\n");
        String selection = CODE.indexOf("    int add") + "-" + (CODE.indexOf("    }\n}") + 5);
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            for (String id : new String[] {"code.chat.addComment", "code.chat.optimize", "code.chat.explaincode",
                "code.chat.debugcode", "code.chat.generateut"}) {
                int before = chat.execute("action " + id + " Main.java " + selection);
                assertNotNull(chat.await(before, "action " + id + ": ", 5_000, "done"), chat.output().substring(before));
                assertNotNull(chat.awaitPage(before, "return a + b;"), id + "\n" + chat.output().substring(before));
                assertNotNull(chat.awaitPage(before, "\"type\":\"responseDone\""), id + "\n" + chat.output().substring(before));
            }
            // translate puts the selection into the page's translate box; the page then asks
            int before = chat.execute("action code.chat.TranslateCodeAction Main.java " + selection);
            assertNotNull(chat.awaitPage(before, "return a + b;"), chat.output().substring(before));
            assertNotNull(chat.awaitPage(before, "showTranslateOnTextarea"), chat.output().substring(before));
            // summarize runs from the page's command with the text to summarize
            before = chat.execute("chat {\"type\":\"executeCommand\",\"value\":\"613c240060a945299ece0aa6623d2883\","
                + "\"question\":\"int add(int a, int b) { return a + b; }\"}");
            assertNotNull(chat.awaitPage(before, "\"type\":\"addResponse\"", "return a + b;"), chat.output().substring(before));
            // a selection shows the popup once its switch is on; its "Add to Chat" puts the selection into the chat
            chat.execute("settings CodeElf.CodeGeneration Show \"Add to Chat\"");
            before = chat.execute("select Main.java " + selection);
            assertNotNull(chat.await(before, "popup: Inline Chat", 1_000, "| Add to Chat"), chat.output().substring(before));
            before = chat.execute("popup Add to Chat");
            assertNotNull(chat.awaitPage(before, "sendSelection", "return a + b;"), chat.output().substring(before));
            before = chat.execute("action code.chat.addFileToChat Main.java project-view");
            assertNotNull(chat.awaitPage(before, "Main.java"), chat.output().substring(before));
            before = chat.execute("action code.chat.addFolderToChat src project-view");
            assertNotNull(chat.awaitPage(before, "src"), chat.output().substring(before));

            // the fix intention: offered on a line with a problem, not elsewhere; it asks to fix that problem
            before = chat.execute("");
            assertEquals("false true", chat.runInPlugin(FixIntention.class));
            assertNotNull(chat.awaitPage(before, "\"type\":\"addResponse\"", "int overflow"), chat.output().substring(before));
        }
    }

    /** Runs inside the plug-in's class loader: the IDE's Alt+Enter on the caret line, before and after a problem there. */
    public static class FixIntention implements Callable<String> {
        @Override
        public String call() throws Exception {
            Project project = ProjectManager.getInstance().getOpenProjects()[0];
            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            CodeProblemIntentionAction intention = new CodeProblemIntentionAction();
            int line = editor.getDocument().getLineStartOffset(2);
            SwingUtilities.invokeAndWait(() -> {
                editor.getSelectionModel().removeSelection();
                editor.getCaretModel().moveToOffset(line + 8);
            });
            boolean before = intention.isAvailable(project, editor, file);
            DaemonCodeAnalyzerImpl.addHighlight(editor.getDocument(), new HighlightInfo(line + 15, line + 20,
                "int overflow possible"));
            boolean after = intention.isAvailable(project, editor, file);
            if (after) {
                SwingUtilities.invokeAndWait(() -> intention.invoke(project, editor, file));
            }
            return before + " " + after;
        }
    }
}
