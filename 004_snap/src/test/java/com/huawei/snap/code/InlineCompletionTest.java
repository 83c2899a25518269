package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.PromptInlayRenderer;
import com.intellij.openapi.editor.Editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * P17: inline code completion in the host, against the stand-in server, after the toolkit's AK/SK login.
 */
class InlineCompletionTest {
    static final String CODE = "public class Main {\n    void run() {\n        System.out.println(\"a\");\n        \n    }\n}\n";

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

    static List<String> ghostText(Editor editor) {
        List<String> lines = new ArrayList<>();
        for (PromptInlayRenderer renderer : CodePromptEditorManager.getInstance().collectInlays(editor, 0,
            editor.getDocument().getTextLength())) {
            lines.add(renderer.getClass().getSimpleName() + ":" + renderer.getType() + ":" + renderer.getContentLines());
        }
        return lines;
    }

    public static class ManualTrigger implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new HashMap<>();
            int caret = CODE.indexOf("        \n") + 8;
            Editor editor = CompletionTestHost.open("Main.java", CODE, caret);
            result.put("ran", CompletionTestHost.action("codespirit.proactivelyTrigger", editor));
            result.put("shown", CompletionTestHost.await(() -> ghostText(editor).toString().contains("Default"), 10_000));
            SwingUtilities.invokeAndWait(() -> result.put("ghost", ghostText(editor)));
            return result;
        }
    }
}
