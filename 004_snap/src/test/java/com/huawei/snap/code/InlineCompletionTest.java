/*
 * Exercises inline completion end to end: each nested Callable is a scenario that runs inside the
 * plug-in's loader through the shared host, drives the editor with CompletionTestHost's open,
 * action, type and await steps, and returns what it observed in a map. Helpers here read the ghost
 * text as strings such as "INLINE:text", and the tests compare these strings. Telemetry is checked
 * on the test side by filtering the server's recorded reports by file path, because every test in
 * the class shares one server. Each scenario uses a file of its own for the same reason, and some
 * rename the class in CODE so the server sees code it has not answered before.
 */
package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.chat.ChatTestHost;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.DefaultPromptInlayRenderer;
import com.huawei.snap.code.editor.PromptInlayRenderer;
import com.huawei.stubs.server.CompletionModule;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inline code completion in the host against the stand-in server, after the toolkit's AK/SK login: manual
 * and automatic triggers show ghost text, Tab accepts, accept-word, regenerate and cycle work, and accept and ignore
 * are reported to the telemetry endpoint.
 */
class InlineCompletionTest {
    static final String CODE = "public class Main {\n    void run() {\n        int a = 1;\n        System.out.println(a);\n"
        + "        \n    }\n}\n";

    /** The caret on the empty line of CODE. */
    static final int EMPTY_LINE = CODE.indexOf("        \n") + 8;

    /** A file being written: nothing after the caret closes its braces. */
    static final String OPEN_CODE = "public class Main {\n    void run() {\n        int a = 1;";

    /**
     * Started once for the class, so all tests share one server and one signed-in IDE.
     */
    private static ChatTestHost test;

    @BeforeAll
    static void start() throws Exception {
        test = CompletionTestHost.start();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void manualTriggerShowsGhostTextAndTabAcceptsIt() throws Exception {
        Map<String, Object> result = test.runInPlugin(ManualTrigger.class);
        // test.output() is the failure message, so a failing run shows what the host printed.
        assertEquals(true, result.get("ran"), test.output());
        assertEquals(List.of("INLINE:System.out.println(a);"), result.get("ghost"));
        assertEquals(true, result.get("tab"));
        // Accepting with Tab writes the suggestion into the empty line after its eight spaces, and
        // the check after this one expects no ghost text left.
        assertEquals(CODE.replace("        \n", "        System.out.println(a);\n"), result.get("text"));
        assertEquals(List.of(), result.get("after"));
    }

    @Test
    void pauseAndEnterTriggerAutomatically() throws Exception {
        Map<String, Object> result = test.runInPlugin(Automatic.class);
        // typing "Sys" and pausing: the rest of the earlier line
        assertEquals(List.of("INLINE:tem.out.println(a);"), result.get("pause"), test.output());
        // Enter in an unfinished method: the line above again, then the two braces on lines of their own
        assertEquals(List.of("INLINE:int a = 1;", "BLOCK:    }|}"), result.get("enter"));
    }

    @Test
    void regenerateCycleAndAcceptWord() throws Exception {
        Map<String, Object> result = test.runInPlugin(RegenerateCycleWord.class);
        assertEquals(List.of("INLINE:System.out.println(a);"), result.get("ghost"), test.output());
        assertEquals(List.of("INLINE:int a = 1;"), result.get("regenerated"));
        assertEquals(List.of("INLINE:System.out.println(a);"), result.get("prev"));
        assertEquals(List.of("INLINE:int a = 1;"), result.get("next"));
        assertEquals("        int", result.get("line"));
        assertEquals(List.of("INLINE: a = 1;"), result.get("rest"));
    }

    @Test
    void acceptAndIgnoreAreReported() throws Exception {
        // Only the server's reports are checked, so the scenario's returned map is ignored.
        test.runInPlugin(AcceptThenIgnore.class);
        // the accepted completion is reported once, as accepted; the one the caret left is reported as ignored
        assertEquals(List.of("/telemetry/code-accept fully_accept System.out.println(a); 22/22",
            "/telemetry/code-accept ignore_generated  0/22"), reports("Telemetry.java", 2), test.output());
    }

    @Test
    void typingAlongIsReportedOncePerPieceAndAcceptWordThenTabAcceptsTheRest() throws Exception {
        Map<String, Object> result = test.runInPlugin(WordTab.class);
        // Accept-word takes "System" (6 of the 22 characters) and Tab the remaining 16, and
        // together they fill the line.
        assertEquals("        System.out.println(a);", result.get("line"), test.output());
        // the word counts as typed along, the Tab accepts the rest: all 22 characters, none ignored
        assertEquals(List.of("/telemetry/code-accept fully_accept .out.println(a); 16/16",
            "/telemetry/code-accept partial_accept_generated System 6/22"),
            reports("WordTab.java", 2).stream().sorted().toList(), test.output());
        // typed along through the host, at once or in pieces: each piece once, none ignored, the Tab the rest
        assertEquals(List.of("/telemetry/code-accept fully_accept tem.out.println(a); 19/19",
            "/telemetry/code-accept partial_accept_generated Sys 3/22"), typeAlong("Follow", "Sys"), test.output());
        // Pieces "S", "ys", "t" count down the total as each one is typed: 22, then 21, then 19.
        // The Tab takes the last 18 characters. The lists are sorted, so they are not in the order
        // the reports were sent.
        assertEquals(List.of("/telemetry/code-accept fully_accept em.out.println(a); 18/18",
            "/telemetry/code-accept partial_accept_generated S 1/22",
            "/telemetry/code-accept partial_accept_generated t 1/19",
            "/telemetry/code-accept partial_accept_generated ys 2/21"), typeAlong("Pieces", "S", "ys", "t"), test.output());
    }

    @Test
    void anEmptyAnswerAtTheDocumentEndTakesTheWaitingIndicatorAway() throws Exception {
        Map<String, Object> result = test.runInPlugin(EmptyAtEnd.class);
        // "asked" proves the request reached the server. Without it, "gone" could hold only
        // because nothing was ever requested.
        assertEquals(true, result.get("asked"), test.output());
        assertEquals(true, result.get("gone"), test.output());
    }

    @Test
    void aPauseInASecondEditorCompletesThere() throws Exception {
        Map<String, Object> result = test.runInPlugin(SecondEditor.class);
        // Only the second editor's ghost text is checked: the first editor's pending wait must not
        // stop the completion where the user is now typing.
        assertEquals(List.of("INLINE:tem.out.println(a);"), result.get("second"), test.output());
    }

    @Test
    void aCompletionBelowNestedCollapsedFoldsIsShown() throws Exception {
        Map<String, Object> result = test.runInPlugin(BelowFolds.class);
        // The suggestion must still be shown and not hidden by the collapsed folds above the
        // caret.
        assertEquals(List.of("INLINE:// three"), result.get("ghost"), test.output());
    }

    /** Types the pieces along the completion shown on the empty line of a file of its own, then Tab; its reports. */
    private static List<String> typeAlong(String name, String... pieces) throws Exception {
        // The file is written from the test side, and the steps below run through host commands,
        // not inside the plug-in.
        String file = name + ".java";
        Files.writeString(test.projectDir().resolve(file), CODE.replace("Main", name));
        test.execute("action codespirit.proactivelyTrigger " + file + " 5:9");
        int column = 9;
        for (String piece : pieces) {
            // Before each piece, wait inside the plug-in until ghost text is shown, so that each
            // piece is typed along a visible completion and counts as a partial accept.
            test.runInPlugin(Shown.class);
            test.execute("type " + file + " 5:" + column + " " + piece);
            // The next piece goes where the last one ended. For example, "Sys" moves the column
            // from 9 to 12.
            column += piece.length();
        }
        // After the last piece, wait again for the shortened ghost text, then accept it with Tab
        // through the host.
        test.runInPlugin(Shown.class);
        test.execute("action codespirit.applyInlays " + file);
        // One report per piece plus one for the Tab. The sorting makes the result independent of
        // the order the reports arrived in.
        return reports(file, pieces.length + 1).stream().sorted().toList();
    }

    /** The telemetry reports of this file (the other tests share the server), once the count is reached. */
    private static List<String> reports(String file, int count) throws Exception {
        // The server keeps the reports from every test in the class, which is why the loop below
        // filters them by file path.
        CompletionModule server = test.server().module(CompletionModule.class);
        List<String> reports = new ArrayList<>();
        long end = System.currentTimeMillis() + 30_000;
        // Polls every 100 ms for up to 30 s until at least count matching reports are seen. If the
        // time runs out, it returns however many it found, and the caller's assertion then fails
        // on the list itself.
        while (reports.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // The list is rebuilt from the server's full list on each pass, so earlier passes are
            // not counted twice.
            reports.clear();
            // Each report becomes "path rating content accepted/total". For example, a full Tab of
            // the 22-character line gives "/telemetry/code-accept fully_accept
            // System.out.println(a); 22/22".
            server.getReports().stream().filter(report -> file.equals(report.path("body").path("filePath").asText()))
                .forEach(report -> reports.add(report.path("path").asText() + " "
                + report.path("body").path("rating").asText() + " "
                + report.path("body").path("taskEventContent").asText() + " "
                + report.path("body").path("acceptedCharacters") + "/" + report.path("body").path("totalCharacters")));
        }
        return reports;
    }

    /** The completion shown in the editor, one entry per ghost-text inlay: "INLINE:text" or "BLOCK:line|line". */
    static List<String> ghostText(Editor editor) {
        List<String> shown = new ArrayList<>();
        // Collects the inlays over the whole document. Only DefaultPromptInlayRenderer entries
        // count as ghost text, so other kinds of inlays found in the range are left out.
        for (PromptInlayRenderer renderer : CodePromptEditorManager.getInstance().collectInlays(editor, 0,
            editor.getDocument().getTextLength())) {
            if (renderer instanceof DefaultPromptInlayRenderer) {
                // A block suggestion's lines are joined with "|". For example, two closing-brace
                // lines become "BLOCK:    }|}".
                shown.add(renderer.getType() + ":" + String.join("|", renderer.getContentLines()));
            }
        }
        return shown;
    }

    static List<String> awaitGhostText(Editor editor, String containing) throws Exception {
        // The result of the wait is not checked. After up to 10 s the ghost text is read again on
        // the UI thread and returned, so a timeout shows up in the caller's assertion as the text
        // that was actually shown.
        CompletionTestHost.await(() -> ghostText(editor).toString().contains(containing), 10_000);
        return onUi(() -> ghostText(editor));
    }

    static <T> T onUi(Supplier<T> supplier) throws Exception {
        AtomicReference<T> value = new AtomicReference<>();
        // invokeAndWait blocks until the supplier has run on the UI thread, so the value is set
        // before it is read.
        SwingUtilities.invokeAndWait(() -> value.set(supplier.get()));
        return value.get();
    }

    public static class ManualTrigger implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            Editor editor = CompletionTestHost.open("Manual.java", CODE, EMPTY_LINE);
            result.put("ran", CompletionTestHost.action("codespirit.proactivelyTrigger", editor));
            // Every entry has the form "TYPE:text", so ":" matches as soon as any ghost text is
            // shown.
            result.put("ghost", awaitGhostText(editor, ":"));
            result.put("tab", CompletionTestHost.action("codespirit.applyInlays", editor));
            result.put("text", onUi(() -> editor.getDocument().getText()));
            result.put("after", onUi(() -> ghostText(editor)));
            return result;
        }
    }

    public static class Automatic implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            Editor editor = CompletionTestHost.open("Auto.java", CODE, EMPTY_LINE);
            // No action is run here: typing "Sys" and pausing must trigger the completion on its
            // own. The suggestion is the rest of the line above, "tem.out.println(a);".
            CompletionTestHost.type(editor, "Sys");
            result.put("pause", awaitGhostText(editor, ":"));
            Editor open = CompletionTestHost.open("Open.java", OPEN_CODE, OPEN_CODE.length());
            CompletionTestHost.type(open, "\n        ");
            // The wait is for "BLOCK", because the Enter completion also holds an inline entry
            // that would match ":" too early.
            result.put("enter", awaitGhostText(open, "BLOCK"));
            return result;
        }
    }

    public static class RegenerateCycleWord implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            Editor editor = CompletionTestHost.open("Word.java", CODE, EMPTY_LINE);
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            result.put("ghost", awaitGhostText(editor, ":"));
            CompletionTestHost.action("codespirit.regenerate", editor);
            result.put("regenerated", awaitGhostText(editor, "int a"));
            CompletionTestHost.action("codespirit.cyclePrevInlays", editor);
            result.put("prev", onUi(() -> ghostText(editor)));
            CompletionTestHost.action("codespirit.cycleNextInlays", editor);
            result.put("next", onUi(() -> ghostText(editor)));
            CompletionTestHost.action("EditorNextWord", editor);
            result.put("line", onUi(() -> editor.getDocument().getText().split("\n")[4]));
            result.put("rest", onUi(() -> ghostText(editor)));
            return result;
        }
    }

    public static class WordTab implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            // code of their own: the stand-in model answers the same code asked again with its next candidate
            String code = CODE.replace("Main", "Own");
            // The renamed class keeps this file's code distinct from the other scenarios, so the
            // server answers with its first candidate and not a later one.
            Editor word = CompletionTestHost.open("WordTab.java", code, EMPTY_LINE - 1);
            CompletionTestHost.action("codespirit.proactivelyTrigger", word);
            awaitGhostText(word, ":");
            // The next-word action takes the first word of the suggestion, and applying the inlays
            // then accepts what remains.
            CompletionTestHost.action("EditorNextWord", word);
            CompletionTestHost.action("codespirit.applyInlays", word);
            result.put("line", onUi(() -> word.getDocument().getText().split("\n")[4]));
            return result;
        }
    }

    /** Waits for the completion shown in the selected editor. */
    public static class Shown implements Callable<List<String>> {
        @Override
        public List<String> call() throws Exception {
            // The selected editor is looked up on the UI thread. typeAlong runs this scenario once
            // per piece to pause until the ghost text is shown.
            return awaitGhostText(onUi(() -> FileEditorManager.getInstance(CompletionTestHost.project())
                .getSelectedTextEditor()), ":");
        }
    }

    public static class AcceptThenIgnore implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Editor editor = CompletionTestHost.open("Telemetry.java", CODE, EMPTY_LINE);
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            awaitGhostText(editor, ":");
            // The accept is reported as fully_accept. The new line that follows gives the second
            // trigger an empty line to complete.
            CompletionTestHost.action("codespirit.applyInlays", editor);
            CompletionTestHost.type(editor, "\n        ");
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            awaitGhostText(editor, ":");
            // Moving the caret away from the second suggestion is what makes it count as ignored,
            // with 0 of 22 characters.
            SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(0));
            // The test reads only the server's reports, so there is nothing to return.
            return new LinkedHashMap<>();
        }
    }

    public static class EmptyAtEnd implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            // the caret at the document end, after a word no earlier line starts with: the model answers nothing
            Editor editor = CompletionTestHost.open("End.java", OPEN_CODE + "\n        ", OPEN_CODE.length() + 9);
            // The caret sits after the eight spaces at the very end of the document. Typing "foo"
            // starts an automatic request, which the server answers with nothing.
            CompletionTestHost.type(editor, "foo");
            result.put("asked", CompletionTestHost.await(() -> CompletionModule.receivedRequests().toString()
                .contains("        foo"), 10_000));
            // This checks every inlay, not only ghost text, so the waiting indicator has to be
            // removed as well.
            result.put("gone", CompletionTestHost.await(() -> CodePromptEditorManager.getInstance()
                .collectInlays(editor, 0, editor.getDocument().getTextLength()).isEmpty(), 10_000));
            return result;
        }
    }

    public static class SecondEditor implements Callable<Map<String, Object>> {
        private static final String RESIDENCE = "com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime";

        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            // The earlier value is kept so that the finally block can restore it for the tests
            // that follow.
            String residence = PropertiesComponent.getInstance().getValue(RESIDENCE);
            // a pause long enough that the second editor is typed in while the first one's wait still runs
            PropertiesComponent.getInstance().setValue(RESIDENCE, "3000");
            try {
                // "First" is one character longer than "Main" and comes before the empty line, so
                // the caret offset shifts by 1. "Second" is two characters longer, hence +2 below.
                Editor first = CompletionTestHost.open("First.java", CODE.replace("Main", "First"), EMPTY_LINE + 1);
                CompletionTestHost.type(first, "Sys");
                Editor second = CompletionTestHost.open("Second.java", CODE.replace("Main", "Second"), EMPTY_LINE + 2);
                CompletionTestHost.type(second, "Sys");
                result.put("second", awaitGhostText(second, ":"));
            } finally {
                // The setting is restored even if a step throws, because the other scenarios run
                // in the same IDE.
                PropertiesComponent.getInstance().setValue(RESIDENCE, residence);
            }
            return result;
        }
    }

    public static class BelowFolds implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            String code = CODE.replace("        System.out.println(a);\n",
                "        // one\n        // two\n        // three\n");
            // Same rule as EMPTY_LINE: just after the eight spaces of the empty line of this
            // changed code.
            int caret = code.indexOf("        \n") + 8;
            Editor editor = CompletionTestHost.open("Folds.java", code, caret);
            // the comment lines above the caret folded, and the last two of them folded inside that fold as well
            SwingUtilities.invokeAndWait(() -> editor.getFoldingModel().runBatchFoldingOperation(() -> {
                // caret - 8 is the start of the empty line, so the outer fold runs from "// one"
                // through the newline after "// three".
                editor.getFoldingModel().addFoldRegion(code.indexOf("// one"), caret - 8, "// ...")
                    .setExpanded(false);
                // The inner fold ends at the newline that closes the "// three" line, so it lies
                // inside the outer fold. Both are collapsed in one batch operation on the UI
                // thread.
                editor.getFoldingModel().addFoldRegion(code.indexOf("// two"), code.indexOf("\n        \n"), "...")
                    .setExpanded(false);
            }));
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            result.put("ghost", awaitGhostText(editor, ":"));
            return result;
        }
    }
}
