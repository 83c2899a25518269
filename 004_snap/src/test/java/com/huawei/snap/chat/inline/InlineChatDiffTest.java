/*
 * Runs inline chat on a selected method in the plug-in's class loader, then feeds it a canned
 * answer and checks the inline diff it builds. The showOnMethod helper opens the editor, selects
 * the method and starts the inline edit action, and controls counts the diff's inlays. The first
 * scenario accepts one block, declines the other and then accepts the rest. The second scenario
 * closes after each of two answers, and for the one-block answer it declines that block first.
 */
package com.huawei.snap.chat.inline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.huawei.snap.chat.inline.diff.inlays.PresentationRenderer;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.editor.Editor;
import com.huawei.stubs.ide.MapDataContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * Inline chat on a selection; the answer's code is shown as an inline diff whose blocks are accepted
 * or declined one by one, and closing declines what is left.
 */
class InlineChatDiffTest {
    static final String CODE = "class Main {\n    int add(int a, int b) {\n        return a + b;\n    }\n}\n";

    /** The answer: a comment line added, the return line changed. */
    static final String ANSWER = "Here it is:\n```java\n    // adds two ints\n    int add(int a, int b) {\n"
        + "        return Math.addExact(a, b);\n    }\n```";

    @Test
    void acceptOneBlockDeclineTheOther() throws Exception {
        // Expected trace: two diffs, ADDED for the comment line and UPDATED for the return line,
        // with two controls. Accepting the first diff and declining the second keeps only the
        // comment. The accept action then closes the chat and leaves no controls.
        Map<String, Object> result = InlineJobsHost.run(AcceptAndDecline.class);
        assertEquals(true, result.get("shown"));
        assertEquals("[ADDED, UPDATED]", result.get("diffs"));
        assertEquals(2, result.get("controls"));
        // the added comment is kept, the changed return line is back as it was
        assertEquals("class Main {\n    // adds two ints\n    int add(int a, int b) {\n        return a + b;\n    }\n}\n",
            result.get("afterDecline"));
        assertEquals(false, result.get("shownAfterAccept"));
        assertEquals(0, result.get("controlsAfterAccept"));
    }

    @Test
    void closeRestoresTheSelection() throws Exception {
        // The document is read once per answer and the two texts are joined, so each run must end
        // as CODE. The withAnswer and shown values come from the last run, the one-block answer.
        Map<String, Object> result = InlineJobsHost.run(CloseDeclines.class);
        assertTrue(((String) result.get("withAnswer")).contains("Math.addExact"));
        assertEquals(CODE + CODE, result.get("afterClose"));
        assertFalse((Boolean) result.get("shown"));
    }

    /**
     * Worked offsets: the selection starts at 13, just after the 13-character first line. It ends
     * at 68, the end of the method's closing brace and not its newline, so the class's closing
     * brace stays outside the selection.
     */
    static Editor showOnMethod() throws Exception {
        Editor editor = InlineJobsHost.openEditor("Main.java", CODE);
        int start = CODE.indexOf("    int add");
        int end = CODE.indexOf("    }\n}") + "    }".length();
        editor.getSelectionModel().setSelection(start, end);
        // Starts the inline edit from the editor popup place, with a data context that holds this
        // editor and its project.
        ActionManager.performAction(ActionManager.getInstance().getAction("code.chat.inline.edit"),
            MapDataContext.forEditor(editor.getProject(), editor), "EditorPopup", null);
        return editor;
    }

    /**
     * Counts the inline and block inlays over the whole document whose renderer is a
     * PresentationRenderer, and ignores every other inlay.
     */
    static int controls(Editor editor) {
        int count = 0;
        int end = editor.getDocument().getTextLength();
        List<com.intellij.openapi.editor.Inlay<?>> inlays = new ArrayList<>(
            editor.getInlayModel().getInlineElementsInRange(0, end));
        inlays.addAll(editor.getInlayModel().getBlockElementsInRange(0, end));
        for (com.intellij.openapi.editor.Inlay<?> inlay : inlays) {
            if (inlay.getRenderer() instanceof PresentationRenderer) {
                count++;
            }
        }
        return count;
    }

    /** Runs inside the plug-in's class loader. */
    public static class AcceptAndDecline implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Editor editor = showOnMethod();
            InlineChatService service = InlineChatService.getInstance(editor.getProject());
            Map<String, Object> result = new HashMap<>();
            result.put("shown", service.isInlineChatShown());

            // The diffs are read only after InlineJobsHost.flushUi returns.
            ChatMessageManager.handleInlineChatResponse(ANSWER, editor.getProject());
            InlineJobsHost.flushUi();
            List<String> kinds = new ArrayList<>();
            service.getCurrentDiffs().forEach(diff -> kinds.add(diff.getChangeType().name()));
            result.put("diffs", kinds.toString());
            result.put("controls", controls(editor));

            // The diff list is in document order, so index 0 is the added comment and index 1 is
            // the changed return line.
            DiffInfo added = service.getCurrentDiffs().get(0);
            DiffInfo updated = service.getCurrentDiffs().get(1);
            // Passing true accepts the block and passing false declines it. Declining the UPDATED
            // block puts back "return a + b;".
            InlineChatHtml.pressDiffButton(editor, added, true);
            InlineChatHtml.pressDiffButton(editor, updated, false);
            result.put("afterDecline", editor.getDocument().getText());

            // This accepts whatever is still pending and ends the inline chat, and the test reads
            // both results afterwards.
            ActionManager.performAction(ActionManager.getInstance().getAction("code.chat.inline.accept"),
                MapDataContext.forEditor(editor.getProject(), editor), "InlineChat", null);
            result.put("shownAfterAccept", service.isInlineChatShown());
            result.put("controlsAfterAccept", controls(editor));
            return result;
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class CloseDeclines implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new HashMap<>();
            // Removing the comment line from the answer leaves only the changed return line, so
            // the second answer yields a single block.
            for (String answer : new String[] {ANSWER, ANSWER.replace("    // adds two ints\n", "")}) {
                Editor editor = showOnMethod();
                ChatMessageManager.handleInlineChatResponse(answer, editor.getProject());
                InlineJobsHost.flushUi();
                result.put("withAnswer", editor.getDocument().getText());
                InlineChatService service = InlineChatService.getInstance(editor.getProject());
                // the one-block answer: its block declined before closing is not undone again
                if (service.getCurrentDiffs().size() == 1) {
                    InlineChatHtml.pressDiffButton(editor, service.getCurrentDiffs().get(0), false);
                }
                ActionManager.performAction(ActionManager.getInstance().getAction("code.chat.inline.close"),
                    MapDataContext.forEditor(editor.getProject(), editor), "InlineChat", null);
                // The merge joins the texts of the two runs, so afterClose reads CODE + CODE only
                // if each close restores the original method.
                result.merge("afterClose", editor.getDocument().getText(), (a, b) -> a + "" + b);
                result.put("shown", service.isInlineChatShown());
            }
            return result;
        }
    }
}
