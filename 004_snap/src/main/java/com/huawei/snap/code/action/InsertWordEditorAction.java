package com.huawei.snap.code.action;

import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accept word: while a completion is shown, "next word" inserts the completion's next word at the
 * caret and shows the rest; otherwise the caret moves to the next word as usual.
 */
public class InsertWordEditorAction extends SwapActionHandler {
    /**
     * True while a word is being inserted, so the caret move it causes keeps the inlays.
     */
    public static volatile boolean inProgress = false;

    public InsertWordEditorAction() {
        super("EditorNextWord");
    }

    @Override
    public boolean swapCondition(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret,
                                 DataContext dataContext) {
        return !CodePromptEditorManager.getInstance().isIgnoredKeyboardEvent(editor)
                && EditorStatusService.getInstance().getRequestResult(editor)
                .map(EditorRequestResult::getCurrentSolution).isPresent();
    }

    @Override
    public void swapAction(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret,
                           DataContext dataContext) {
        Optional<EditorRequestResult> resultOpt = EditorStatusService.getInstance().getRequestResult(editor);
        if (resultOpt.isEmpty() || resultOpt.get().getCurrentSolution() == null) {
            return;
        }
        EditorRequestResult result = resultOpt.get();
        ReformatCompletion solution = result.getCurrentSolution();
        String text = solution.getContext();
        String word = nextWord(text);
        if (word.isEmpty()) {
            return;
        }
        String rest = text.substring(word.length());
        inProgress = true;
        try {
            WriteCommandAction.runWriteCommandAction(project, () -> {
                int offset = editor.getCaretModel().getOffset();
                editor.getDocument().insertString(offset, word);
                editor.getCaretModel().moveToOffset(offset + word.length());
            });
        } finally {
            inProgress = false;
        }
        if (rest.isEmpty()) {
            CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            return;
        }
        // the rest belongs to the text now before the caret, as a completion typed along from the cache does
        String above = editor.getDocument().getText().substring(0, editor.getCaretModel().getOffset());
        EditorRequest request = result.getRequest();
        EditorRequest typedAlong = (EditorRequest) Proxy.newProxyInstance(EditorRequest.class.getClassLoader(),
                new Class<?>[] {EditorRequest.class}, (proxy, method, args) -> "getAboveText".equals(method.getName())
                        ? above : method.invoke(request, args));
        ReformatCompletion remaining = new ReformatCompletion(rest, typedAlong, solution.getTaskId(),
                solution.getRequestId(), solution.getExtensionId(), solution.getExtensionVersion(),
                solution.getLanguage(), solution.getChatSessionId(), solution.getRequestInfo(),
                solution.getGenerationDoneState());
        List<ReformatCompletion> completions = new ArrayList<>(result.getCompletions());
        completions.remove(solution);
        completions.add(0, remaining);
        EditorStatusService.getInstance().updateCacheRequestResult(editor, typedAlong, completions);
        CodePromptEditorManager.getInstance().insertInlays(remaining, typedAlong, editor, true, true, true, false);
    }

    /**
     * The text up to the end of the next word: leading blanks, then a run of letters, digits and
     * underscores, or else a single other character. "  foo(bar)" gives "  foo", "(bar)" gives "(".
     *
     * @param text completion text
     * @return next word, "" for empty text
     */
    static String nextWord(String text) {
        int i = 0;
        while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
            i++;
        }
        if (i < text.length() && text.charAt(i) == '\n') {
            return text.substring(0, i + 1);
        }
        int start = i;
        while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
            i++;
        }
        if (i == start && i < text.length()) {
            i++;
        }
        return text.substring(0, i);
    }
}
