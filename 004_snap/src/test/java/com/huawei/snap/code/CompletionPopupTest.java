/*
 * Checks how inline ghost-text completion behaves alongside the IDE's lookup popup, in one
 * completion host shared by both tests. EscInPopup shows a completion, opens the popup, closes it
 * as Esc does, and records whether the same completion is drawn again with new inlays. ChooseItem
 * opens the popup and types, records the ghost text shown while the popup is open, chooses an
 * item, and then waits for a completion. The callables run inside the plug-in and return maps that
 * the tests compare against expected lists.
 */
package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.chat.ChatTestHost;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.PromptInlayRenderer;
import com.huawei.snap.code.editor.SDKCompletionManager;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.editor.Editor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The inline completion beside the IDE's completion popup: while the popup is open the automatic trigger yields
 * to it; Esc in the popup redraws the completion that was shown; choosing an item from it asks for a completion.
 */
class CompletionPopupTest {
    private static ChatTestHost test;

    @BeforeAll
    static void start() throws Exception {
        // Started once for both tests, which each open their own file, so their editors do not
        // interfere.
        test = CompletionTestHost.start();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void escInThePopupRedrawsTheCompletion() throws Exception {
        Map<String, Object> result = test.runInPlugin(EscInPopup.class);
        assertEquals(List.of("INLINE:System.out.println(a);"), result.get("ghost"), test.output());
        // The pair is whether a lookup is active and SDKCompletionManager's check flag; both are
        // true while the popup is open.
        assertEquals(List.of(true, true), result.get("popup"));
        assertEquals(List.of("INLINE:System.out.println(a);"), result.get("redrawn"));
        // After Esc, both values drop to false.
        assertEquals(List.of(false, false), result.get("closed"));
    }

    @Test
    void popupHoldsBackThePauseTriggerUntilAnItemIsChosen() throws Exception {
        Map<String, Object> result = test.runInPlugin(ChooseItem.class);
        // An empty list means no ghost text appeared while the popup was open.
        assertEquals(List.of(), result.get("whileOpen"), test.output());
        assertEquals(true, result.get("chosen"));
        assertEquals(List.of("INLINE:tem.out.println(a);"), result.get("after"));
    }

    public static class EscInPopup implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            Editor editor = CompletionTestHost.open("Popup.java", InlineCompletionTest.CODE,
                InlineCompletionTest.EMPTY_LINE);
            // Triggers a completion explicitly, then waits for ghost text containing ":".
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            result.put("ghost", InlineCompletionTest.awaitGhostText(editor, ":"));
            // Keeps the renderers drawn now, so the later wait can confirm that the redrawn ones
            // are new objects.
            List<PromptInlayRenderer> shown = InlineCompletionTest.onUi(() -> renderers(editor));
            CompletionTestHost.action("CodeCompletion", editor);
            result.put("popup", List.of(LookupManager.getActiveLookup(editor) != null,
                SDKCompletionManager.getInstance().getCheck()));
            // Esc: the user closes the popup
            InlineCompletionTest.onUi(() -> {
                ((LookupImpl) LookupManager.getActiveLookup(editor)).hideLookup(true);
                return null;
            });
            // the shown inlays are disposed and the stored completion drawn anew at the caret
            CompletionTestHost.await(() -> Collections.disjoint(renderers(editor), shown)
                && !renderers(editor).isEmpty(), 5000);
            result.put("redrawn", InlineCompletionTest.onUi(() -> InlineCompletionTest.ghostText(editor)));
            result.put("closed", List.of(LookupManager.getActiveLookup(editor) != null,
                SDKCompletionManager.getInstance().getCheck()));
            return result;
        }

        private static List<PromptInlayRenderer> renderers(Editor editor) {
            // Collects the inlays across the whole document, from offset 0 to its length.
            return CodePromptEditorManager.getInstance().collectInlays(editor, 0, editor.getDocument().getTextLength());
        }
    }

    public static class ChooseItem implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            Editor editor = CompletionTestHost.open("Chosen.java", InlineCompletionTest.CODE,
                InlineCompletionTest.EMPTY_LINE);
            // Opens the popup first, so typing happens while it is active.
            CompletionTestHost.action("CodeCompletion", editor);
            CompletionTestHost.type(editor, "Sys");
            // Gives the automatic pause trigger 1.5 s to show ghost text; the result is ignored,
            // and whileOpen records whatever text is present afterwards.
            CompletionTestHost.await(() -> !InlineCompletionTest.ghostText(editor).isEmpty(), 1500);
            result.put("whileOpen", InlineCompletionTest.onUi(() -> InlineCompletionTest.ghostText(editor)));
            // Tab in the popup with no completion shown: the IDE's own choice of the item
            result.put("chosen", CompletionTestHost.action("EditorChooseLookupItemReplace", editor));
            // Once an item is chosen, a completion is requested and its ghost text is awaited.
            result.put("after", InlineCompletionTest.awaitGhostText(editor, ":"));
            return result;
        }
    }
}
