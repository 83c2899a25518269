package com.huawei.snap.chat.inline;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.huawei.snap.chat.inline.diff.inlays.InlayUtil;
import com.huawei.snap.chat.util.Threads;
import com.huawei.snap.dotting.DottingService;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.InlayProperties;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Project service holding the inline chat: its panel in the editor, the text it started from, the
 * answers (regenerates) and the diff blocks shown, accepted and declined.
 */
public class InlineChatService implements Disposable {
    private static final Logger log = LoggerFactory.getLogger(InlineChatService.class);

    private final Project project;

    private InlineChatHTMLPanel panel;

    private boolean inlineChatShown;

    private boolean generating;

    private boolean replacing;

    private boolean initialDiff = true;

    private String questionType = InlineChatQuestionType.CodeEdit.getType();

    private TextDetail initialText;

    private String lastInput;

    private String lastWebStatus;

    private String lastTextToInsert;

    private String requestId;

    private int selectedRegenIndex = -1;

    private final List<String> regenerates = new ArrayList<>();

    private List<DiffInfo> initialDiffs = new ArrayList<>();

    private List<DiffInfo> currentDiffs = new ArrayList<>();

    private final List<DiffInfo> lastAcceptedDiffs = new ArrayList<>();

    private final List<DiffInfo> lastDeclinedDiffs = new ArrayList<>();

    public InlineChatService(@NotNull Project project) {
        this.project = project;
    }

    public static InlineChatService getInstance(@NotNull Project project) {
        return project.getService(InlineChatService.class);
    }

    /**
     * The inline chat page, made on first use.
     *
     * @return panel
     */
    public synchronized InlineChatHTMLPanel getPanel() {
        if (panel == null) {
            panel = new InlineChatHTMLPanel(project);
            panel.getComponent().setSize(InlineChatHTMLPanelRenderer.CHAT_WIDTH,
                InlineChatHTMLPanelRenderer.CHAT_HEIGHT);
            Disposer.register(this, panel);
        }
        return panel;
    }

    /**
     * Opens the inline chat over the whole lines of a selection: the panel goes in a block inlay
     * above the first line, and those lines become the initial text.
     *
     * @param editor editor
     * @param selection the selection
     */
    public void show(@NotNull Editor editor, @NotNull TextDetail selection) {
        if (inlineChatShown) {
            close(true);
        }
        Document document = editor.getDocument();
        TextPosition position = selection.getPosition();
        int startOffset = document.getLineStartOffset(position.getStartLine());
        int endOffset = document.getLineEndOffset(position.getEndLine());
        resetState();
        initialText = textDetail(editor, startOffset, endOffset, selection);
        InlineChatHtml.startInlineSelection(editor, startOffset, endOffset);
        editor.getSelectionModel().removeSelection();

        InlineChatHTMLPanel chatPanel = getPanel();
        InlineChatHTMLPanelRenderer renderer = new InlineChatHTMLPanelRenderer(editor);
        renderer.setOffset(startOffset);
        editor.getInlayModel().addBlockElement(startOffset, new InlayProperties().showAbove(true), renderer);
        chatPanel.addToEditor(editor);
        inlineChatShown = true;
        log.info("Inline chat shown on lines {}-{}", position.getStartLine() + 1, position.getEndLine() + 1);
    }

    /**
     * Adds a selection to the lines the inline chat works on, while no answer is shown yet.
     *
     * @param editor editor
     * @param selection the added selection
     * @return false when an answer is shown or being generated, so the lines cannot change
     */
    public boolean addToInlineSelection(@NotNull Editor editor, @NotNull TextDetail selection) {
        TextRange range = InlineChatHtml.getInlineSelection(editor);
        if (range == null || isInlineChatGenerating() || lastTextToInsert != null) {
            return false;
        }
        Document document = editor.getDocument();
        int startOffset = Math.min(range.getStartOffset(),
            document.getLineStartOffset(selection.getPosition().getStartLine()));
        int endOffset = Math.max(range.getEndOffset(), document.getLineEndOffset(selection.getPosition().getEndLine()));
        initialText = textDetail(editor, startOffset, endOffset, selection);
        InlineChatHtml.startInlineSelection(editor, startOffset, endOffset);
        editor.getSelectionModel().removeSelection();
        getPanel().updatePosition();
        return true;
    }

    private static TextDetail textDetail(Editor editor, int startOffset, int endOffset, TextDetail selection) {
        Document document = editor.getDocument();
        String text = document.getText(new TextRange(startOffset, endOffset));
        int startLine = document.getLineNumber(startOffset);
        int endLine = document.getLineNumber(endOffset);
        TextPosition old = selection.getPosition();
        TextPosition position = new TextPosition(
            com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document), startLine, 0,
            endLine, endOffset - document.getLineStartOffset(endLine), startOffset, endOffset);
        log.debug("Inline chat text of {} set", old.getFilePath());
        return new TextDetail(text, text, position, selection.getLanguage());
    }

    /**
     * Closes the inline chat. With declinePending the diff blocks not accepted yet are undone, so the
     * lines read as before the answer except for the accepted blocks.
     *
     * @param declinePending undo the blocks not accepted
     */
    public void close(boolean declinePending) {
        if (generating && !ChatMessageManager.getInstance(project).isDone()) {
            ChatMessageService.getInstance().stopAnswer(project, true);
        }
        Editor editor = panel == null ? null : panel.getEditor();
        if (editor != null) {
            InlineChatHtml.removeDiff(editor);
            InlayUtil.removeAllInlays(editor, InlineChatHTMLPanelRenderer.class);
            panel.removeFromEditor(editor);
            if (declinePending) {
                declinePendingDiffs(editor);
            }
            InlineChatHtml.stopInlineSelection(editor);
        }
        inlineChatShown = false;
        resetState();
    }

    /**
     * Accepts every block still shown, then closes.
     */
    public void acceptAll() {
        lastAcceptedDiffs.addAll(currentDiffs);
        currentDiffs.clear();
        close(false);
    }

    /**
     * Undoes the shown blocks from the last one up, so the offsets of the earlier ones still hold.
     */
    private void declinePendingDiffs(Editor editor) {
        TextRange range = InlineChatHtml.getInlineSelection(editor);
        if (range == null || currentDiffs.isEmpty()) {
            return;
        }
        List<DiffInfo> pending = new ArrayList<>(currentDiffs);
        pending.removeAll(lastDeclinedDiffs);
        pending.removeAll(lastAcceptedDiffs);
        pending.sort(Comparator.comparingInt((DiffInfo diff) -> diff.getLineFragment().getStartOffset2()).reversed());
        Document document = editor.getDocument();
        int base = range.getStartOffset();
        Threads.writeCommand(project, () -> {
            for (DiffInfo diff : pending) {
                int start = base + diff.getLineFragment().getStartOffset2();
                int end = base + diff.getLineFragment().getEndOffset2();
                document.replaceString(start, Math.min(end, document.getTextLength()), diff.getLeft());
            }
            PsiDocumentManager.getInstance(project).commitDocument(document);
        });
        lastDeclinedDiffs.addAll(pending);
        currentDiffs.clear();
    }

    private void resetState() {
        generating = false;
        replacing = false;
        initialDiff = true;
        initialText = null;
        lastTextToInsert = null;
        requestId = null;
        selectedRegenIndex = -1;
        regenerates.clear();
        initialDiffs = new ArrayList<>();
        currentDiffs = new ArrayList<>();
        lastAcceptedDiffs.clear();
        lastDeclinedDiffs.clear();
    }

    /**
     * Puts a text in place of the inline selection (e.g. the initial text back, or another
     * regenerate); the old diff decorations go, the panel draws the new ones.
     *
     * @param text new text of the lines
     * @param project project
     */
    public void resetSelectedText(String text, Project project) {
        Editor editor = getPanel().getEditor();
        TextRange range = InlineChatHtml.getInlineSelection(editor);
        if (editor == null || range == null || text == null) {
            return;
        }
        InlineChatHtml.removeDiff(editor);
        currentDiffs = new ArrayList<>();
        lastAcceptedDiffs.clear();
        lastDeclinedDiffs.clear();
        initialDiff = true;
        replacing = true;
        try {
            Threads.writeCommand(project, () -> {
                editor.getDocument().replaceString(range.getStartOffset(), range.getEndOffset(), text);
                PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
            });
        } finally {
            replacing = false;
        }
        getPanel().updatePosition();
    }

    /**
     * Looks at the code of an answer before it is written: records it, with its diff against the
     * initial text, for the request's telemetry.
     *
     * @param textToInsert code of the answer
     * @param project project
     */
    public void checkResponseCode(String textToInsert, Project project) {
        if (initialText == null || textToInsert == null) {
            return;
        }
        List<DiffInfo> diffs = DiffInfo.getDiff(initialText.getCompleteText(), textToInsert);
        if (diffs == null) {
            return;
        }
        if (requestId != null) {
            DottingService.getInstance(project).updateInlineChatRenderOutput(requestId, textToInsert,
                calcDiffLines(diffs).size(), getExtraDiffInfo(diffs));
        }
    }

    /**
     * The lines of the blocks, as the user sees them: added or updated lines, or the removed ones.
     *
     * @param diffs blocks
     * @return lines
     */
    public ArrayList<String> calcDiffLines(@Nullable List<DiffInfo> diffs) {
        ArrayList<String> lines = new ArrayList<>();
        if (diffs != null) {
            diffs.forEach(diff -> lines.addAll(diff.getLines()));
        }
        return lines;
    }

    /**
     * The blocks for telemetry: kind, lines of the initial text and of the answer, and the text.
     *
     * @param diffs blocks
     * @return one object per block
     */
    public List<JSONObject> getExtraDiffInfo(@Nullable List<DiffInfo> diffs) {
        List<JSONObject> infos = new ArrayList<>();
        if (diffs == null) {
            return infos;
        }
        for (DiffInfo diff : diffs) {
            JSONObject info = new JSONObject();
            info.put("type", diff.getChangeType().name());
            info.put("originStartLine", diff.getLineFragment().getStartLine1());
            info.put("originEndLine", diff.getLineFragment().getEndLine1());
            info.put("startLine", diff.getLineFragment().getStartLine2());
            info.put("endLine", diff.getLineFragment().getEndLine2());
            info.put("code", diff.getLine());
            infos.add(info);
        }
        return infos;
    }

    public boolean isInlineChatShown() {
        return inlineChatShown;
    }

    /**
     * True from an inline question until its answer is done.
     *
     * @return whether an inline answer is being generated
     */
    public boolean isInlineChatGenerating() {
        return inlineChatShown && generating && !ChatMessageManager.getInstance(project).isDone();
    }

    public void setGenerating(boolean generating) {
        this.generating = generating;
    }

    public boolean isReplacing() {
        return replacing;
    }

    public void setReplacing(boolean replacing) {
        this.replacing = replacing;
    }

    public boolean isInitialDiff() {
        return initialDiff;
    }

    public void setInitialDiff(boolean initialDiff) {
        this.initialDiff = initialDiff;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public TextDetail getInitialText() {
        return initialText;
    }

    public String getLastInput() {
        return lastInput;
    }

    public void setLastInput(String lastInput) {
        this.lastInput = lastInput;
    }

    public String getLastWebStatus() {
        return lastWebStatus;
    }

    public void setLastWebStatus(String lastWebStatus) {
        this.lastWebStatus = lastWebStatus;
    }

    public String getLastTextToInsert() {
        return lastTextToInsert;
    }

    public void setLastTextToInsert(String lastTextToInsert) {
        this.lastTextToInsert = lastTextToInsert;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getSelectedRegenIndex() {
        return selectedRegenIndex;
    }

    public void setSelectedRegenIndex(int selectedRegenIndex) {
        this.selectedRegenIndex = selectedRegenIndex;
    }

    public List<String> getRegenerates() {
        return regenerates;
    }

    public List<DiffInfo> getInitialDiffs() {
        return initialDiffs;
    }

    public void setInitialDiffs(List<DiffInfo> initialDiffs) {
        this.initialDiffs = new ArrayList<>(initialDiffs);
    }

    public List<DiffInfo> getCurrentDiffs() {
        return currentDiffs;
    }

    public void setCurrentDiffs(List<DiffInfo> currentDiffs) {
        this.currentDiffs = new ArrayList<>(currentDiffs);
    }

    public List<DiffInfo> getLastAcceptedDiffs() {
        return lastAcceptedDiffs;
    }

    public List<DiffInfo> getLastDeclinedDiffs() {
        return lastDeclinedDiffs;
    }

    @Override
    public void dispose() {
        panel = null;
    }
}
