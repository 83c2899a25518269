package com.huawei.snap.code.completions;

import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestInfo;
import com.intellij.psi.PsiFile;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 一个补全方案：模型给出的代码，以及把它插入光标处所需的inlay消息
 */
public class ReformatCompletion {
    private final String context;

    private final EditorRequest request;

    private final String taskId;

    private final String requestId;

    private final String extensionId;

    private final String extensionVersion;

    private final String language;

    private final String chatSessionId;

    private final RequestInfo requestInfo;

    private final boolean generationDoneState;

    private final List<InlayMessage> inlayMessages;

    private String score = "";

    /**
     * @param context             补全代码，插入在光标处
     * @param request             对应的编辑器请求
     * @param taskId              任务id
     * @param requestId           回答id
     * @param extensionId         扩展id
     * @param extensionVersion    扩展版本
     * @param language            语言
     * @param chatSessionId       会话id
     * @param requestInfo         打点信息
     * @param generationDoneState 流式生成是否已结束
     */
    public ReformatCompletion(String context, EditorRequest request, String taskId, String requestId,
                              String extensionId, String extensionVersion, String language, String chatSessionId,
                              RequestInfo requestInfo, boolean generationDoneState) {
        this.context = context == null ? "" : context;
        this.request = request;
        this.taskId = taskId;
        this.requestId = requestId;
        this.extensionId = extensionId;
        this.extensionVersion = extensionVersion;
        this.language = language;
        this.chatSessionId = chatSessionId;
        this.requestInfo = requestInfo;
        this.generationDoneState = generationDoneState;
        this.inlayMessages = createInlayMessages(this.context);
    }

    /**
     * The first line goes inline at the caret, the rest as one block below it; both at index 0, so
     * applying inserts the block first and the inline text in front of it.
     */
    private static List<InlayMessage> createInlayMessages(@NotNull String text) {
        if (text.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> lines = Arrays.asList(text.split("\n", -1));
        List<InlayMessage> messages = new ArrayList<>();
        messages.add(new InlayMessage(new ArrayList<>(lines.subList(0, 1)), 0, PromptCompletionType.INLINE));
        if (lines.size() > 1) {
            messages.add(new InlayMessage(new ArrayList<>(lines.subList(1, lines.size())), 0,
                    PromptCompletionType.BLOCK));
        }
        return messages;
    }

    /**
     * The text that applying this completion inserts, or null when there is nothing to insert.
     *
     * @param content the request's new content (not part of the inserted text)
     * @return inserted text
     */
    public String getApplyContext(String content) {
        return context.isEmpty() ? null : context;
    }

    public List<InlayMessage> getInlayMessages() {
        return inlayMessages;
    }

    public String getContext() {
        return context;
    }

    public EditorRequest getRequest() {
        return request;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score == null ? "" : score;
    }

    public String getLanguage() {
        return language;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public String getExtensionVersion() {
        return extensionVersion;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public boolean getGenerationDoneState() {
        return generationDoneState;
    }

    /**
     * Path of the file the completion was requested in, or "" without one.
     */
    public String getFilePath() {
        PsiFile file = request == null ? null : request.getFile();
        VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
        return virtualFile == null ? "" : virtualFile.getPath();
    }

    public int getAcceptLines() {
        return Integer.parseInt(DottingUtil.getContentLine(context));
    }
}
