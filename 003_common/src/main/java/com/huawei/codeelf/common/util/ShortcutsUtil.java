/*
 * Turns IDE action ids into readable shortcut text. getShortCut asks ActionManager for the
 * action's keyboard shortcut and strips the event-type words from the first keystroke's text.
 * getShortCutFormatted splits that text into tokens, title-cases them, maps bracket and backslash
 * names to symbols, and joins them with " + ". The public constants are the action ids callers
 * pass in.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.KeyboardShortcut;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ShortcutsUtil {
    public static final String INLINE_EDIT = "code.chat.inline.edit";
    public static final String INLINE_ADD_TO_EDIT = "code.chat.inline.addEdit";
    public static final String ADD_TO_CHAT = "CodeMate.Internal.AddToChat";
    public static final String PROACTIVELY_TRIGGER = "codespirit.proactivelyTrigger";
    public static final String PROACTIVELY_TRIGGER_BY_LINE = "codespirit.proactivelyTriggerByLine";
    public static final String OPEN_TOOLWINDOW_CHAT = "codesnap.toolwindow.chat";
    public static final String CYCLE_PREV_INLAYS = "codespirit.cyclePrevInlays";
    public static final String CYCLE_NEXT_INLAYS = "codespirit.cycleNextInlays";
    public static final String ACCEPT_BY_WORD = "EditorNextWord";
    public static final String REGENERATE = "codespirit.regenerate";

    public static final String APPLY_PROMPT_INLAYS = "codespirit.applyInlays";
    public static final String ESC_PROMPT_INLAYS = "codespirit.endRequest";

    /**
     * get shortcut key action id.
     *
     * @param actionId action id
     * @return shortcut key
     */
    public static String getShortCut(@NotNull String actionId) {
        // A null result means the action has no keyboard shortcut bound, and that maps to an empty
        // string.
        KeyboardShortcut keyboardShortcut = ActionManager.getInstance().getKeyboardShortcut(actionId);
        if (keyboardShortcut == null) {
            return "";
        }
        // Only the first keystroke of the shortcut is used. A shortcut text such as "shift ctrl
        // pressed A" becomes "shift ctrl  A" after the replacement, which leaves a double space
        // where the word was.
        String shortcuts = keyboardShortcut.getFirstKeyStroke().toString();
        return shortcuts.replaceAll("released|pressed|typed", "");
    }

    /**
     * get shortcut key action id format.
     *
     * @param actionId action id
     * @return shortcut key
     */
    public static String getShortCutFormatted(@NotNull String actionId) {
        StringBuilder builder = new StringBuilder();
        // Splitting on runs of whitespace absorbs the gap left by the removed word. A leading
        // space, or an empty shortcut, still yields "" tokens, and the "" case skips them.
        String[] keys = getShortCut(actionId).split("\\s+");
        for (String key : keys) {
            switch (key) {
                case "":
                    break;
                case "OPEN_BRACKET":
                    builder.append("[ + ");
                    break;
                case "CLOSE_BRACKET":
                    builder.append("] + ");
                    break;
                case "BACK_SLASH":
                    builder.append("\\ + ");
                    break;
                default:
                    // Title-cases each token. For example, "ctrl" becomes "Ctrl" and "A" stays
                    // "A", so "shift ctrl  A" becomes "Shift + Ctrl + A + " before the trim below.
                    builder.append(key.substring(0 ,1).toUpperCase(Locale.ROOT))
                            .append(key.substring(1).toLowerCase(Locale.ROOT)).append(" + ");
                    break;
            }
        }
        // The shortest appended piece, such as "[ + ", is 4 characters. A builder shorter than
        // that is therefore empty, which happens when no shortcut is bound, and "" is returned.
        if (builder.length() < 4) {
            return builder.toString();
        }
        // Drops the trailing " + " (3 characters), so "Shift + Ctrl + A + " becomes "Shift + Ctrl
        // + A".
        return builder.substring(0, builder.length() - 3);
    }
}
