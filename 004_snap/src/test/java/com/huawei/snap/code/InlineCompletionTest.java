package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.DefaultPromptInlayRenderer;
import com.huawei.snap.code.editor.PromptInlayRenderer;
import com.intellij.openapi.editor.Editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * P17: inline code completion in the host, against the stand-in server, after the toolkit's AK/SK login.
 */
class InlineCompletionTest {
    static final String CODE = "public class Main {\n    void run() {\n        int a = 1;\n        System.out.println(a);\n"
        + "        \n    }\n}\n";

    /** A file being written: nothing after the caret closes its braces. */
    static final String OPEN_CODE = "public class Main {\n    void run() {\n        int a = 1;";

    /** The caret on the empty line of CODE. */
    static final int EMPTY_LINE = CODE.indexOf("        \n") + 8;

    private static CompletionTestHost test;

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
        Map<String, Object> result = test.run(ManualTrigger.class);
        System.out.println(test.log());
        assertEquals("x", result.toString());
    }

    @Test
    void pauseAndEnterTriggerAutomatically() throws Exception {
        Map<String, Object> result = test.run(Automatic.class);
        System.out.println(test.log());
        assertEquals("x", result.toString());
    }

    @Test
    void acceptWordCycleAndRegenerate() throws Exception {
        Map<String, Object> result = test.run(WordCycleRegenerate.class);
        System.out.println(test.log());
        assertEquals("x", result.toString());
    }

    @Test
    void escCancelsTheRequestInFlight() throws Exception {
        Map<String, Object> result = test.run(EscCancels.class);
        System.out.println(test.log());
        assertEquals("x", result.toString());
    }

    @Test
    void acceptAndIgnoreAreReported() throws Exception {
        Map<String, Object> result = test.run(AcceptThenIgnore.class);
        Thread.sleep(3000);
        System.out.println(test.server.module(com.huawei.stubs.server.CompletionModule.class).getReports());
        assertEquals("x", result.toString());
    }

    /** The completion shown in the editor, one entry per ghost-text inlay: "INLINE:text" or "BLOCK:line|line". */
    static List<String> ghostText(Editor editor) {
        List<String> shown = new ArrayList<>();
        for (PromptInlayRenderer renderer : CodePromptEditorManager.getInstance().collectInlays(editor, 0,
            editor.getDocument().getTextLength())) {
            if (renderer instanceof DefaultPromptInlayRenderer) {
                shown.add(renderer.getType() + ":" + String.join("|", renderer.getContentLines()));
            }
        }
        return shown;
    }

    static List<String> awaitGhostText(Editor editor) throws Exception {
        CompletionTestHost.await(() -> !ghostText(editor).isEmpty(), 10_000);
        return onUi(() -> ghostText(editor));
    }

    static <T> T onUi(java.util.function.Supplier<T> supplier) throws Exception {
        AtomicReference<T> value = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> value.set(supplier.get()));
        return value.get();
    }

    public static class ManualTrigger implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            Editor editor = CompletionTestHost.open("Manual.java", CODE, EMPTY_LINE);
            result.put("ran", CompletionTestHost.action("codespirit.proactivelyTrigger", editor));
            result.put("ghost", awaitGhostText(editor));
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
            CompletionTestHost.type(editor, "Sys");
            result.put("pause", awaitGhostText(editor));
            Editor open = CompletionTestHost.open("Open.java", OPEN_CODE, OPEN_CODE.length());
            CompletionTestHost.type(open, "\n        ");
            result.put("enter", awaitGhostText(open));
            return result;
        }
    }

    public static class WordCycleRegenerate implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            Editor editor = CompletionTestHost.open("Word.java", CODE, EMPTY_LINE);
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            result.put("ghost", awaitGhostText(editor));
            result.put("regenerate", CompletionTestHost.action("codespirit.regenerate", editor));
            CompletionTestHost.await(() -> ghostText(editor).toString().contains("int a"), 5000);
            result.put("regenerated", onUi(() -> ghostText(editor)));
            result.put("prev", CompletionTestHost.action("codespirit.cyclePrevInlays", editor));
            result.put("prevShown", onUi(() -> ghostText(editor)));
            result.put("next", CompletionTestHost.action("codespirit.cycleNextInlays", editor));
            result.put("nextShown", onUi(() -> ghostText(editor)));
            result.put("word", CompletionTestHost.action("EditorNextWord", editor));
            result.put("line", onUi(() -> editor.getDocument().getText().split("\n")[4]));
            result.put("rest", onUi(() -> ghostText(editor)));
            return result;
        }
    }

    public static class AcceptThenIgnore implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            Editor editor = CompletionTestHost.open("Telemetry.java", CODE, EMPTY_LINE);
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            result.put("ghost", awaitGhostText(editor));
            result.put("tab", CompletionTestHost.action("codespirit.applyInlays", editor));
            CompletionTestHost.type(editor, "\n        ");
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            result.put("ghost2", awaitGhostText(editor));
            SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(0));
            result.put("after", onUi(() -> ghostText(editor)));
            return result;
        }
    }

    public static class EscCancels implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            Editor editor = CompletionTestHost.open("Esc.java", CODE, EMPTY_LINE);
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            result.put("esc", CompletionTestHost.action("codespirit.endRequest", editor));
            result.put("shown", CompletionTestHost.await(() -> !ghostText(editor).isEmpty(), 2000));
            return result;
        }
    }
}
