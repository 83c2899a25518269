/*
 * Reviews a file by splitting its editor text into 200-line chunks, posting each chunk to a code
 * review endpoint and streaming the returned comments into one chat answer.
 * createAllFileReviewTask reads the document text under a read action, and createTasks turns it
 * into one Callable per chunk, each carrying its 1-based start line. executeReviewTask runs these
 * Callables in order on the caller's thread and stops once the chat manager has moved to another
 * chat or finished its answer. reviewChange chains these steps for a VCS change, updateTaskStatus
 * closes the answer, and sendReviewFeedback posts the user's verdict on comments to a separate
 * endpoint.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.review.ReviewComment;
import com.huawei.snap.chat.model.review.ReviewFeedback;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码检视: 把文件 (或改动后的文件) 分段发给检视服务, 把检视意见作为回答发到对话页面
 */
public class ReviewService {
    private static final Logger log = LoggerFactory.getLogger(ReviewService.class);

    /**
     * 每段发给检视服务的行数
     */
    private static final int LINES_PER_TASK = 200;

    /**
     * 支持检视的文件后缀
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of("java", "c", "cc", "cpp", "cxx", "h", "hpp",
        "py", "go", "js", "ts", "ets", "kt", "php", "rb");

    private final Project project;

    public ReviewService(Project project) {
        this.project = project;
    }

    /**
     * One instance per project, taken from the platform's project service container.
     */
    public static ReviewService getInstance(Project project) {
        return project.getService(ReviewService.class);
    }

    /**
     * 检视能否开始
     *
     * @return 不能开始 (未登录或上一个回答还在进行) 为 true
     */
    public boolean checkReviewPrecondition(ChatMessageManager chatMessageManager) {
        // When not logged in, an error is shown in the chat and true tells the caller not to
        // start; otherwise true means the previous answer is still running.
        if (!LoginService.getInstance().isLogin()) {
            chatMessageManager.notificationErrorMessage(null, ChatI18nBundle.message("login.required"), "", true,
                MenuTaskEnum.REVIEW.getType());
            return true;
        }
        return !chatMessageManager.isDone();
    }

    public boolean isUnsupportedReviewFile(String fileExtension) {
        // A null extension counts as unsupported; Locale.ROOT keeps lower-casing independent of
        // the user's locale.
        return fileExtension == null || !SUPPORTED_EXTENSIONS.contains(fileExtension.toLowerCase(Locale.ROOT));
    }

    /**
     * 整个文件的检视任务, 每 {@link #LINES_PER_TASK} 行一个
     */
    public List<Callable<List<ReviewComment>>> createAllFileReviewTask(Project project, VirtualFile file) {
        // Document text is read inside a read action; a file with no document yields "" and
        // therefore no tasks.
        String content = ReadAction.compute(() -> {
            com.intellij.openapi.editor.Document document = FileDocumentManager.getInstance().getDocument(file);
            return document == null ? "" : document.getText();
        });
        return createTasks(project, file.getPath(), content, 1);
    }

    /**
     * 依次执行检视任务, 每段的意见发到页面
     */
    public void executeReviewTask(Project project, VirtualFile file, List<Callable<List<ReviewComment>>> reviewTasks,
        String chatId) {
        ChatMessageManager manager = ChatMessageManager.getInstance(project);
        for (Callable<List<ReviewComment>> task : reviewTasks) {
            // Checked before every chunk, so switching chats or ending the answer stops the
            // remaining requests; a chunk already sent still completes.
            if (!chatId.equals(manager.getMyChatId()) || manager.isDone()) {
                return;
            }
            // A failing chunk is only logged; the next chunk is still reviewed.
            try {
                sendComments(manager, task.call(), chatId);
            } catch (Exception e) {
                log.error("review {} failed", file.getName(), e);
            }
        }
    }

    /**
     * 检视一个改动: 检视改动后的文件 (工作区中的内容)
     */
    public void reviewChange(Project project, Change change, String chatId) {
        VirtualFile file = change.getVirtualFile();
        // A change without a virtual file is skipped entirely and no answer is sent for it.
        if (file == null) {
            return;
        }
        executeReviewTask(project, file, createAllFileReviewTask(project, file), chatId);
    }

    /**
     * 检视结束 (完成、取消或超时): 仍是本次检视的对话时结束回答
     */
    public void updateTaskStatus(ChatMessageManager chatMessageManager, String chatId) {
        // Only ends the answer if this review's chat is still current and open, so a stale review
        // cannot close a newer chat's answer.
        if (chatId.equals(chatMessageManager.getMyChatId()) && !chatMessageManager.isDone()) {
            chatMessageManager.doneTheMessage(chatId, MenuTaskEnum.REVIEW.getType(), true,
                ChatMessagePostType.RESPONSE_DONE.getType());
        }
    }

    /**
     * 页面收集的检视意见反馈 (采纳与否) 发给检视反馈服务
     *
     * @param project 项目
     * @param value 页面消息: request_id、event_type、is_accepted、code_review_details
     */
    public void sendReviewFeedback(Project project, String value) {
        ReviewFeedback feedback = JSON.parseObject(value, ReviewFeedback.class);
        // A value that parses to nothing sends no request.
        if (feedback == null) {
            return;
        }
        String url = TsBotServiceUtil.getCodeReviewFeedbackUrl();
        if (StringUtils.isBlank(url)) {
            log.info("no code review feedback address");
            return;
        }
        // The response is not read; failures are only logged through the error callback.
        LoginService.getInstance().applySyncPost(project, feedback.getRequestId(), url, JSON.toJSONString(feedback),
            error -> log.error("send review feedback failed", error), AgentType.AGENT_CHAT);
    }

    private List<Callable<List<ReviewComment>>> createTasks(Project project, String filePath, String content,
        int firstLine) {
        List<Callable<List<ReviewComment>>> tasks = new ArrayList<>();
        // Empty text gives an empty list, so executeReviewTask sends nothing.
        if (StringUtils.isEmpty(content)) {
            return tasks;
        }
        // The -1 limit keeps trailing empty strings, so "a\nb\n" gives ["a","b",""] and the line
        // count includes the final empty line.
        String[] lines = content.split("\n", -1);
        for (int start = 0; start < lines.length; start += LINES_PER_TASK) {
            int end = Math.min(lines.length, start + LINES_PER_TASK);
            String code = String.join("\n", java.util.Arrays.copyOfRange(lines, start, end));
            int startLine = firstLine + start;
            // Each lambda captures its own code and startLine; the request is made only when
            // executeReviewTask calls it.
            tasks.add(() -> review(project, filePath, code, startLine));
        }
        return tasks;
    }

    private List<ReviewComment> review(Project project, String filePath, String code, int startLine) {
        String url = TsBotServiceUtil.getCodeReviewUrl();
        if (StringUtils.isBlank(url)) {
            log.info("no code review address");
            return Collections.emptyList();
        }
        // A 32-character id without dashes; it is also stamped on every returned comment so
        // feedback can refer back to this request.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        JSONObject body = new JSONObject();
        body.put("request_id", requestId);
        body.put("file_path", filePath);
        body.put("start_line", startLine);
        body.put("code", code);
        Optional<HttpResponse> response = LoginService.getInstance().applySyncPost(project, requestId, url,
            body.toJSONString(), error -> log.error("code review request failed", error), AgentType.AGENT_CHAT);
        // No response or a non-200 status yields no comments, so that chunk adds nothing to the
        // answer.
        if (response.isEmpty() || response.get().getStatusCode() != 200) {
            return Collections.emptyList();
        }
        JSONObject result = JSON.parseObject(response.get().getBodyAsString());
        JSONArray array = result == null ? null : result.getJSONArray("comments");
        if (array == null) {
            return Collections.emptyList();
        }
        // Every comment also gets the file path, since the service returns comments per chunk.
        List<ReviewComment> comments = array.toJavaList(ReviewComment.class);
        comments.forEach(comment -> {
            comment.setRequestID(requestId);
            comment.setFilePath(filePath);
        });
        return comments;
    }

    private void sendComments(ChatMessageManager manager, List<ReviewComment> comments, String chatId) {
        if (comments == null || comments.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // Comments are joined by their own toString in order, with no separator added here.
        comments.forEach(text::append);
        ChatMessage message = new ChatMessage();
        // Sent as a streamed piece of the answer whose answer id and chat id are both chatId.
        message.setType(ChatMessagePostType.GET_STREAM_RESPONSE.getType());
        message.setAnswerId(chatId);
        message.setChatId(chatId);
        message.setMenuTask(MenuTaskEnum.REVIEW.getType());
        message.setValue(text.toString());
        manager.sendChatMessage(JSON.toJSONString(message), true, false);
    }
}
