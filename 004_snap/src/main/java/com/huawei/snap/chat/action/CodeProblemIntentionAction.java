/*
 * Offers an editor intention that appears when IDE highlights of weak-warning severity or above
 * overlap the selection or caret line, and on use sends those problems plus the surrounding code
 * to the chat panel as a code-fix request. isAvailable and invoke both find the target span
 * through getCodeRange; invoke then collects diagnostics for that span, builds a wider text
 * context of up to ten lines each side, and packs both into task parameters. sendCodeFixMessage
 * posts the result on the UI thread, either sending it at once when the chat manager reports it is
 * done or handing it to the manager's setMessages. getErrorCodeContext also stores the context as
 * the manager's preview text, so calling it has a side effect.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.IconUtils;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.CodeProblemDiagnostics;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeProblemIntentionAction extends BaseIntentionAction implements Iconable {
    private static final Logger log = LoggerFactory.getLogger(CodeProblemIntentionAction.class);
    /**
     * Number of lines taken above and below the caret line when no multi-line selection defines
     * the context; used both for the text sent and for the reported context range.
     */
    private static final int ERROR_CODE_CONTEXT_LINES = 10;

    @NotNull
    @Override
    public String getText() {
        // Label shown in the intention popup, filled with the plugin's display name.
        return I18nBundle.message("code.problem.fix.action.text", PluginInfoUtils.getPluginName());
    }

    @NotNull
    @Override
    public @IntentionFamilyName String getFamilyName() {
        // The family name is the class's simple name, so every instance of this intention groups
        // under one family.
        return CodeProblemIntentionAction.class.getSimpleName();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile psiFile) {
        // Without an editor there is no selection or caret to test, so the intention stays hidden.
        if (editor == null) {
            return false;
        }
        return checkProblems(project, editor);
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile psiFile) {
        try {
            if (editor == null || psiFile == null) {
                return;
            }
            // With contextLines 0 this is the selection if one exists, otherwise exactly the caret
            // line; diagnostics are filtered to this narrow span.
            TextRange rang = getCodeRange(editor, 0);
            List<CodeProblemDiagnostics> diagnosticsMessageList = getDiagnosticsMessages(project, editor, rang);
            TextDetail textDetail = getErrorCodeContext(editor, ERROR_CODE_CONTEXT_LINES, psiFile, project);
            Map<String, Object> taskParams = ChatBaseAction.getTaskParameters(project, textDetail);
            // The language here comes from getFileLanguage, which can fall back to the name
            // suffix, while sendCodeFixMessage maps the virtual file extension on its own.
            taskParams.put("language", getFileLanguage(psiFile));
            taskParams.put("diagnostics", diagnosticsMessageList);
            // Reports the ten-line window as a line/column range; with a non-empty selection
            // getCodeRange returns the raw selection, so this can differ from the line-expanded
            // text held in textDetail.
            TextRange contextRange = getCodeRange(editor, ERROR_CODE_CONTEXT_LINES);
            LogicalPosition startPosition = editor.offsetToLogicalPosition(contextRange.getStartOffset());
            LogicalPosition endPosition = editor.offsetToLogicalPosition(contextRange.getEndOffset());
            // Empty type and message: the object is built only so its range form can be placed in
            // the parameters.
            CodeProblemDiagnostics diagnostics = new CodeProblemDiagnostics(startPosition.line, startPosition.column,
                    endPosition.line, endPosition.column, "", "");
            taskParams.put("contextRange", diagnostics.getRange());
            sendCodeFixMessage(psiFile, textDetail, taskParams, MenuTaskEnum.CODE_FIX);
        } catch (IncorrectOperationException e) {
            log.error("CodeProblemIntentionAction IncorrectOperationException ==> ", e);
        }
    }

    /**
     * Maps the file extension to a language name through LanguageMapUtil; if the virtual file has
     * no extension it returns the raw suffix of the file name instead.
     */
    private String getFileLanguage(PsiFile psiFile) {
        if (psiFile == null) {
            return StringUtils.EMPTY;
        }
        String extension = psiFile.getViewProvider().getVirtualFile().getExtension();
        if (StringUtils.isNotBlank(extension)) {
            return LanguageMapUtil.getLanguageFromExt(extension);
        }
        String fileName = psiFile.getName();
        if (ObjectUtils.isEmpty(fileName)) {
            return StringUtils.EMPTY;
        }
        int dotIndex = fileName.lastIndexOf('.');
        // No dot, or a leading dot as in a name like .env, yields an empty language.
        if (dotIndex == -1 || dotIndex == 0) {
            return StringUtils.EMPTY;
        }
        return fileName.substring(dotIndex + 1);
    }

    /**
     * Builds the code context sent with the request: whole lines of a multi-line selection, or the
     * caret line widened by contextLines, with positions recorded against the file.
     */
    private TextDetail getErrorCodeContext(@NotNull Editor editor, int contextLines, PsiFile psiFile, Project project) {
        SelectionModel selectionModel = editor.getSelectionModel();
        int startOffset = selectionModel.getSelectionStart();
        int endOffset = selectionModel.getSelectionEnd();
        int startLine = editor.getDocument().getLineNumber(startOffset);
        int endLine = editor.getDocument().getLineNumber(endOffset);
        startOffset = editor.getDocument().getLineStartOffset(startLine);
        endOffset = editor.getDocument().getLineEndOffset(endLine);
        if (startLine == endLine) {
            // 如果选择不超过一行，则获取当前行上下 contextLines 行的内容
            LogicalPosition logicalPosition = editor.getCaretModel().getLogicalPosition();
            startLine = Math.max(0, logicalPosition.line - contextLines);
            endLine = Math.min(logicalPosition.line + contextLines, editor.getDocument().getLineCount() - 1);
            startOffset = editor.getDocument().getLineStartOffset(startLine);
            endOffset = editor.getDocument().getLineEndOffset(endLine);
        }
        // startOffset is always a line start here, so startColumn is 0; endColumn is the length of
        // the last line, since getLineEndOffset excludes the separator.
        int startColumn = startOffset - editor.getDocument().getLineStartOffset(startLine);
        int endColumn = endOffset - editor.getDocument().getLineStartOffset(endLine);
        TextPosition position = new TextPosition(psiFile.getViewProvider().getVirtualFile(), startLine, startColumn,
                endLine, endColumn, startOffset, endOffset);
        String text = editor.getDocument().getText(new TextRange(startOffset, endOffset));
        TextDetail textDetail = new TextDetail(text, text, position, getFileLanguage(psiFile));
        // Side effect: the manager's preview text is replaced each time this runs.
        ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
        return textDetail;
    }

    /**
     * 发送快速修复问题的消息
     *
     * @param pisFile 当前文件
     * @param textDetail 错误代码上下文的文本详细信息
     * @param taskParams 任务参数
     * @param taskEnum 菜单任务枚举，代表当前任务类型
     */
    private void sendCodeFixMessage(
            @NotNull PsiFile pisFile,
            @Nullable TextDetail textDetail,
            Map<String, Object> taskParams,
            MenuTaskEnum taskEnum) {
        Project project = pisFile.getProject();
        if (textDetail != null) {
            // Returns without sending anything when ChatBaseAction.validateSelectText rejects the
            // context text.
            if (!ChatBaseAction.validateSelectText(textDetail.getCompleteText(), project)) {
                return;
            }
        }
        final ChatMessage messageToChat = new ChatMessage();
        final Map<String, Object> messageToServer = new HashMap<>();
        VirtualFile virtualFile = pisFile.getViewProvider().getVirtualFile();
        // Language comes straight from the virtual file extension here, without getFileLanguage's
        // name fallback.
        String language = LanguageMapUtil.getLanguageFromExt(virtualFile.getExtension());
        final String filePath = ChatAvaliableUtil.getSelectedFilePath(project);
        try {
            // The tool window and chat manager are touched only inside invokeLater on the event
            // dispatch thread; this method returns before the message is built.
            ApplicationManager.getApplication().invokeLater(() -> {
                ChatMessageUtil.showChatToolWindow(pisFile.getProject());
                messageToChat.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
                messageToChat.setMenuTask(taskEnum.getType());
                messageToChat.setLanguage(language);
                messageToChat.setSlash(ChatMessageManager.getInstance(project).isSlash());
                if (textDetail != null) {
                    TextPosition textPosition = textDetail.getPosition();
                    messageToChat.setFilePath(FileUtil.getRelativeFilePath(textPosition.getFilePath(), project));
                    messageToChat.setAbsolutePath(textPosition.getFilePathUrl());
                    messageToChat.setValue(textDetail.getCompleteText());
                    messageToChat.setStartLine(textPosition.getStartLine() + 1);
                    messageToChat.setEndLine(textPosition.getEndLine() + 1);
                    if (!messageToServer.containsKey("value")) {
                        messageToServer.put("value", textDetail.getCompleteText());
                    }
                }
                messageToServer.put("type", ChatMessageGetType.ADD_QUESTION.getType());
                messageToServer.put("reAnswer", false);
                messageToServer.put("menuTask", taskEnum.getType());
                messageToServer.put("language", language);
                // True only for the UT task, so it is false for the CODE_FIX call made from
                // invoke.
                messageToServer.put("utSingleClick", MenuTaskEnum.UT.equals(taskEnum));
                messageToServer.put("is_confidential", ChatMessageUtil.kiaRepoCheck(project, filePath));
                messageToServer.put("taskParameters", taskParams);
                // When the manager reports done, the display message and the server request are
                // sent at once; otherwise both JSON strings go to setMessages instead of being
                // sent.
                if (ChatMessageManager.getInstance(project).isDone()) {
                    ChatMessageManager.getInstance(project)
                    .sendChatMessage(JSON.toJSONString(messageToChat), false, false);
                    ChatMessageManager.getInstance(project).addQuestionByClick(JSON.toJSONString(messageToServer));
                } else {
                    ChatMessageManager.getInstance(project).setMessages(JSON.toJSONString(messageToChat), JSON
                            .toJSONString(messageToServer));
                }
                // The slash flag was copied into the message above and is cleared here, so it
                // applies to this one message only.
                ChatMessageManager.getInstance(project).setSlash(false);
            });
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    /**
     * Decides availability by testing whether any current highlight overlaps the selection or
     * caret line.
     */
    private boolean checkProblems(Project project, Editor editor) {
        TextRange range = getCodeRange(editor, 0);
        // Fetches the document's highlights of weak-warning severity and above; an empty list ends
        // the check at once.
        List<HighlightInfo> highlightInfos = DaemonCodeAnalyzerImpl
                .getHighlights(editor.getDocument(), HighlightSeverity.WEAK_WARNING, project);
        if (highlightInfos.isEmpty()) {
            return false;
        }
        for (int i = 0; i < highlightInfos.size(); i++) {
            HighlightInfo info = highlightInfos.get(i);
            int startOffset = info.getStartOffset();
            int endOffset = info.getEndOffset();
            // intersectsStrict needs real overlap: for range 10 to 20, a highlight from 20 to 25
            // only touches the end and does not count.
            if (range.intersectsStrict(startOffset, endOffset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns each overlapping highlight into a CodeProblemDiagnostics entry with line/column
     * bounds, type CODE_FIX and the highlight's description.
     */
    private List<CodeProblemDiagnostics> getDiagnosticsMessages(Project project, Editor editor, TextRange range) {
        // 获取当前编辑器中的所有错误信息
        List<HighlightInfo> highlightInfos = DaemonCodeAnalyzerImpl
                .getHighlights(editor.getDocument(), HighlightSeverity.WEAK_WARNING, project);
        List<CodeProblemDiagnostics> diagnosticsList = new ArrayList<>();
        for (int i = 0; i < highlightInfos.size(); i++) {
            HighlightInfo info = highlightInfos.get(i);
            int errorInfoStartOffset = info.getStartOffset();
            int errorInfoEndOffset = info.getEndOffset();
            // Same overlap rule as checkProblems plus a non-blank description, so a highlight
            // without text can make the intention visible yet add no entry here.
            if (range.intersectsStrict(errorInfoStartOffset, errorInfoEndOffset)
                    && StringUtils.isNotBlank(info.getDescription())) {
                LogicalPosition startPosition = editor.offsetToLogicalPosition(errorInfoStartOffset);
                LogicalPosition endPosition = editor.offsetToLogicalPosition(errorInfoEndOffset);
                CodeProblemDiagnostics diagnostics = new CodeProblemDiagnostics(startPosition.line, startPosition.column,
                        endPosition.line, endPosition.column, "CODE_FIX", info.getDescription());
                diagnosticsList.add(diagnostics);
            }
        }
        return diagnosticsList;

    }

    /**
     * Returns the selection when it is non-empty, otherwise the caret line widened by contextLines
     * on each side, from the first line's start to the last line's end.
     */
    private TextRange getCodeRange(Editor editor, int contextLines) {
        SelectionModel selectionModel = editor.getSelectionModel();
        int startOffset = selectionModel.getSelectionStart();
        int endOffset = selectionModel.getSelectionEnd();
        if (startOffset == endOffset) {
            LogicalPosition logicalPosition = editor.getCaretModel().getLogicalPosition();
            startOffset = editor.getDocument().getLineStartOffset(Math.max(0, logicalPosition.line - contextLines));
            // The outer max keeps the line index at 0 when the document has no lines and
            // getLineCount() - 1 is -1.
            int lineEnd = Math.max(Math.min(logicalPosition.line + contextLines, editor.getDocument().getLineCount() - 1), 0);
            endOffset = editor.getDocument().getLineEndOffset(lineEnd);
        }
        return new TextRange(startOffset, endOffset);
    }

    @Override
    public Icon getIcon(int i) {
        // Returns the same logo whatever flags are passed.
        return IconUtils.LOGO;
    }
}
