/*
 * Checks next-edit suggestions in the shared host. The host starts with the internal release type
 * and a server policy that enables edit suggestions. One scenario gets a suggestion through an
 * accepted completion, and two put a suggestion straight into the project's
 * NextEditComponentManager cache and call init. All three then drive the next-edit apply action
 * and read the manager's per-line states as a sorted string such as "{5=SHOW_DIFF}". The first
 * apply moves a suggestion from SHOW_DIFF to NAVIGATE_NEXT, and the second one acts on the
 * document. That is why each scenario waits for a state before sending the next action.
 */
package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.chat.ChatTestHost;
import com.huawei.snap.nes.NextEditComponentManager;
import com.huawei.snap.nes.model.NextEditData;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Next-edit suggestions: in an internal build whose policy opens edit suggestions, the next edits that come with a
 * completion are shown once it is accepted; the next-edit action shows the diff, then applies it.
 */
class NextEditSuggestionTest {
    /** The line the completion repeats is already below the caret: the server proposes to remove it. */
    static final String CODE = "public class Main {\n    void run() {\n        int a = 1;\n        System.out.println(a);\n"
        + "        \n        System.out.println(a);\n    }\n}\n";

    private static ChatTestHost test;

    @BeforeAll
    static void start() throws Exception {
        // Set before the host starts so the plug-in sees the internal release type; stop() clears
        // it again after the host has closed.
        System.setProperty("codeelf.release.type", "internal");
        test = CompletionTestHost.start("--policy-open", "edit_suggestion");
    }

    @AfterAll
    static void stop() {
        test.close();
        System.clearProperty("codeelf.release.type");
    }

    @Test
    void acceptedCompletionBringsANextEditThatIsShownAndApplied() throws Exception {
        Map<String, Object> result = test.runInPlugin(AcceptThenNextEdit.class);
        assertEquals(List.of("INLINE:System.out.println(a);"), result.get("ghost"), test.output());
        // the repeated line below (line 5) is suggested for removal: first its diff, then the change
        assertEquals("{5=SHOW_DIFF}", result.get("shown"));
        assertEquals("{5=NAVIGATE_NEXT}", result.get("afterFirst"));
        assertEquals("public class Main {\n    void run() {\n        int a = 1;\n        System.out.println(a);\n"
            + "        System.out.println(a);\n\n    }\n}\n", result.get("text"));
        assertEquals(false, result.get("left"));
    }

    @Test
    void aTargetEditedAfterTheDiffIsLeftAsTheUserWroteIt() throws Exception {
        assertEquals("class A {\n    int x = 10;\n}\n", test.runInPlugin(EditThenApply.class), test.output());
    }

    @Test
    void anotherProjectsSuggestionsLeaveTheShownOneAvailable() throws Exception {
        assertEquals(true, test.runInPlugin(TwoProjects.class), test.output());
    }

    static String states(NextEditComponentManager manager) {
        // A TreeMap orders the lines, so the string is the same whatever order the manager's map
        // uses.
        Map<Integer, String> states = new java.util.TreeMap<>();
        manager.getTabInfosMap().forEach((line, tab) -> states.put(line, String.valueOf(tab.getState())));
        return states.toString();
    }

    public static class AcceptThenNextEdit implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            // The caret goes on the empty line, just after its eight spaces, with the duplicate
            // println line right below it.
            Editor editor = CompletionTestHost.open("Nes.java", CODE, CODE.indexOf("        \n") + 8);
            NextEditComponentManager manager = NextEditComponentManager.getInstance(editor.getProject());
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            result.put("ghost", InlineCompletionTest.awaitGhostText(editor, ":"));
            CompletionTestHost.action("codespirit.applyInlays", editor);
            // The suggestions arrive after the completion is accepted, so the wait is for the
            // manager to have entries before their states are read.
            CompletionTestHost.await(() -> !manager.getTabInfosMap().isEmpty(), 20_000);
            result.put("shown", InlineCompletionTest.onUi(() -> states(manager)));
            CompletionTestHost.action("nexteditsuggestion.applyInlays", editor);
            CompletionTestHost.await(() -> states(manager).contains("NAVIGATE_NEXT"), 20_000);
            result.put("afterFirst", InlineCompletionTest.onUi(() -> states(manager)));
            CompletionTestHost.action("nexteditsuggestion.applyInlays", editor);
            result.put("text", InlineCompletionTest.onUi(() -> editor.getDocument().getText()));
            // False means no suggestion remains cached once the last one has been applied.
            result.put("left", InlineCompletionTest.onUi(manager::hasCache));
            return result;
        }
    }

    /**
     * A suggestion shown in the open project, then one in a second project that no longer matches its file; answers
     * whether the first project's suggestion can still be applied.
     */
    public static class TwoProjects implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            Editor editor = CompletionTestHost.open("Shown.java", "class A {\n    int x = 1;\n}\n", 0);
            NextEditComponentManager manager = NextEditComponentManager.getInstance(editor.getProject());
            // init runs only if the add returns true. Both steps run on the UI thread.
            InlineCompletionTest.onUi(() -> manager.getNextEditListCache().add(edit("    int x = 1;"))
                && manager.init(editor));
            CompletionTestHost.await(() -> states(manager).contains("SHOW_DIFF"), 20_000);

            Path folder = Files.createTempDirectory("second-project");
            Path file = Files.writeString(folder.resolve("B.java"), "class B {\n    int y = 1;\n}\n");
            Project other = ProjectManager.getInstance().loadAndOpenProject(folder);
            try {
                InlineCompletionTest.onUi(() -> {
                    Editor otherEditor = FileEditorManager.getInstance(other).openTextEditor(new OpenFileDescriptor(
                        other, LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString()), 0), true);
                    NextEditComponentManager otherManager = NextEditComponentManager.getInstance(other);
                    otherManager.getNextEditListCache().add(edit("    int x = 1;"));
                    return otherManager.init(otherEditor);
                });
                // True means the first project's manager kept its cached suggestion, even though
                // the second project's suggestion did not match its file.
                return InlineCompletionTest.onUi(manager::hasCache);
            } finally {
                // The second project is closed and the first manager is cleared and disposed even
                // on failure, because later tests share this IDE.
                ProjectManager.getInstance().closeProject(other);
                InlineCompletionTest.onUi(() -> {
                    manager.clearNextEditListCache();
                    manager.dispose(editor);
                    return null;
                });
            }
        }

        private static NextEditData edit(String originalCode) {
            NextEditData edit = new NextEditData();
            edit.setStartLine(1);
            edit.setEndLine(1);
            edit.setOriginalCode(originalCode);
            edit.setSuggestCode("    int x = 2;");
            return edit;
        }
    }

    /** A shown suggestion to rewrite line 1; the user edits that line before applying it. */
    public static class EditThenApply implements Callable<String> {
        @Override
        public String call() throws Exception {
            Editor editor = CompletionTestHost.open("Edited.java", "class A {\n    int x = 1;\n}\n", 0);
            NextEditComponentManager manager = NextEditComponentManager.getInstance(editor.getProject());
            NextEditData edit = new NextEditData();
            edit.setStartLine(1);
            edit.setEndLine(1);
            edit.setOriginalCode("    int x = 1;");
            edit.setSuggestCode("    int x = 2;");
            // The cache is filled and init is called on the UI thread. init runs only if the add
            // returns true.
            InlineCompletionTest.onUi(() -> manager.getNextEditListCache().add(edit) && manager.init(editor));
            CompletionTestHost.await(() -> states(manager).contains("SHOW_DIFF"), 20_000);
            CompletionTestHost.action("nexteditsuggestion.applyInlays", editor);
            CompletionTestHost.await(() -> states(manager).contains("NAVIGATE_NEXT"), 20_000);
            InlineCompletionTest.onUi(() -> {
                // Offset 23 is "class A {\n" (10 characters) plus 13 characters into "    int x =
                // 1;", so the caret sits between "1" and ";".
                editor.getCaretModel().moveToOffset(23);
                return null;
            });
            // Typing "0" makes the line "    int x = 10;". The second apply must keep this edit,
            // as the test asserts.
            CompletionTestHost.type(editor, "0");
            CompletionTestHost.action("nexteditsuggestion.applyInlays", editor);
            return InlineCompletionTest.onUi(() -> editor.getDocument().getText());
        }
    }
}
