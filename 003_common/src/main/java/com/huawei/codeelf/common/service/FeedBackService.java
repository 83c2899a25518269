/*
 * Records diagnostic data about the latest chat request into a per-project FeedBackBody and posts
 * it as user feedback. Request code fills the body through the setters while a request runs.
 * sendFeedBack then works on a pooled thread: it uploads the attached images, merges the webview
 * form values, optionally adds recorded HTTP errors, environment info and a size-capped tail of
 * the plugin log, and posts with up to three attempts. History feedback swaps in a fresh body and
 * puts the in-progress one back afterwards. lastFeedback stops an identical feedback from being
 * posted twice in a row.
 */
package com.huawei.codeelf.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.FeedBackBody;
import com.huawei.codeelf.common.model.FeedbackUrlBody;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedBackService {
    private static final Logger log = LoggerFactory.getLogger(FeedBackService.class);
    /**
     * The body that the request setters fill and sendFeedBack posts. clearFeedBackData replaces
     * it, and sendFeedBack swaps it temporarily for history feedback.
     */
    private FeedBackBody feedBackBody = new FeedBackBody();
    /**
     * Budget of 10 * 1024 * 1024 = 10,485,760 bytes on the UTF-8 JSON of the body, which
     * setPluginLog fills with log lines.
     */
    private static final long FEEDBACK_MAX_SIZE = 10 * 1024 * 1024; // 10MB
    /**
     * Key and description of the last successful post. The key is the trace id for normal feedback
     * and the chat id for history feedback. sendFeedBack compares against it to skip repeats.
     */
    private Pair<String, String> lastFeedback = new Pair<>("", "");

    /**
     * Project-level service, so each project keeps its own body and lastFeedback.
     */
    public static FeedBackService getInstance(@NotNull Project project) {
        return project.getService(FeedBackService.class);
    }

    /**
     * Also empties this project's entry in OkHttpUtil.HTTP_ERROR_MAP, so setErrorInfo reports only
     * errors from later requests.
     */
    public void clearFeedBackData(Project project) {
        // 每次诉求完了后进行清空
        this.feedBackBody = new FeedBackBody();

        // 清空上次请求错误信息
        List<Pair<String, String>> errorList = OkHttpUtil.HTTP_ERROR_MAP.get(project);
        if (errorList != null) {
            errorList.clear();
        }
    }

    public void setRequestHeaderAndBody(Map<String, String> headers, Object body) {
        // Works on a copy so that removing the token leaves the caller's map unchanged.
        Map<String, String> requestHeader = new HashMap<>(headers);
        // 请求头中删除认证token
        requestHeader.remove("x-auth-token");
        // The trace id from this header becomes the duplicate-check key for non-history feedback.
        // It is null when the header is absent.
        feedBackBody.setLastTraceId(requestHeader.get("x-snap-traceid"));
        feedBackBody.setRequestHeader(JSON.toJSONString(requestHeader));
        feedBackBody.setRequestBody(JSON.toJSONString(body));
    }

    public void setResponseFirstMsg(String responseId, Object response) {
        feedBackBody.setLastResponseId(responseId);
        feedBackBody.setResponseFirstMsg(JSON.toJSONString(response));
    }

    public void setResponseLastMsg(Object response) {
        feedBackBody.setResponseLastMsg(JSON.toJSONString(response));
    }

    public void setUserInfo() {
        feedBackBody.setUserInfo(new FeedBackBody.UserInfo(LoginService.getInstance().getId(),
            LoginService.getInstance().getEncodeUserDepart()));
    }

    /**
     * Appends every (text, timestamp) pair recorded for this project, keeping the timestamps from
     * when the errors were recorded.
     */
    public void setErrorInfo(Project project) {
        List<Pair<String, String>> errorList = OkHttpUtil.HTTP_ERROR_MAP.get(project);
        if (errorList != null) {
            for (Pair<String, String> error : errorList) {
                addError(error.getFirst(), error.getSecond());
            }
        }
    }

    public void addError(String errorText) {
        // Instant.toString gives an ISO-8601 UTC timestamp.
        addError(errorText, Instant.now().toString());
    }

    public void addError(String errorText, String timestamp) {
        feedBackBody.getErrors().add(new FeedBackBody.Error(errorText, timestamp));
    }

    /**
     * Any failure, such as null or invalid JSON or a missing recentConversations array
     * (getJSONArray returns null), is logged. Fields set before the failure stay set. A missing
     * messageCount becomes 0 through getIntValue.
     */
    private void setValueFromWebview(String valueStr) {
        try {
            JSONObject value = JSON.parseObject(valueStr);
            feedBackBody.setChatId(value.getString("chatId"));
            feedBackBody.setTimestamp(value.getString("timestamp"));
            feedBackBody.setDescription(value.getString("description"));
            feedBackBody.setMessageCount(value.getIntValue("messageCount"));
            JSONArray recentConversations = value.getJSONArray("recentConversations");
            List<FeedBackBody.RecentConversations> conversationsList = new ArrayList<>();
            for (int i = 0; i < recentConversations.size(); i++) {
                JSONObject conversation = recentConversations.getJSONObject(i);
                conversationsList.add(new FeedBackBody.RecentConversations(conversation.getString("role"),
                    conversation.getString("content")));
            }
            feedBackBody.setRecentConversations(conversationsList);
        } catch (Exception e) {
            log.error("set feedback value from webview error: {}", e.getMessage());
        }
    }

    /**
     * Keeps the newest log lines that fit in what the body's JSON leaves of the budget. Example: a
     * 200 KB body leaves 10,485,760 - 204,800 = 10,280,960 bytes for log lines.
     */
    public void setPluginLog() {
        Path path = LogConfigUtil.getLogFilePath(".log", false);
        // The serialized body includes any pluginLog already set, so that log counts against the
        // budget.
        String currentBodyJson = JSON.toJSONString(feedBackBody);
        long currentBodySize = currentBodyJson.getBytes(StandardCharsets.UTF_8).length;
        long remainingSpace = FEEDBACK_MAX_SIZE - currentBodySize;

        if (remainingSpace <= 0) {
            feedBackBody.setPluginLog("");
            return;
        }

        StringBuilder logContent = new StringBuilder();
        try {
            if (Files.exists(path)) {
                List<String> lines = Files.readAllLines(path);
                final int MAX_LINE_SIZE = 100 * 1024; // 100KB
                long totalLogSize = 0;

                // Walks from the last line backwards, so the newest lines are the ones kept.
                for (int i = lines.size() - 1; i >= 0 && totalLogSize < remainingSpace; i--) {
                    String line = lines.get(i);
                    // Each line's cost includes the separator, which is 1 byte for "\n" or 2 for
                    // "\r\n".
                    long lineSize = line.getBytes(StandardCharsets.UTF_8).length +
                        System.lineSeparator().getBytes(StandardCharsets.UTF_8).length;

                    // 如果单行超过100KB，进行截断
                    if (lineSize > MAX_LINE_SIZE) {
                        // Keeps the first 102,400 - 1 = 102,399 UTF-8 bytes when the separator is
                        // "\n". The size is measured again because a multibyte character cut at
                        // the boundary decodes to U+FFFD, whose 3 bytes can differ from the cut
                        // bytes.
                        int truncatedLineLength = MAX_LINE_SIZE -
                            System.lineSeparator().getBytes(StandardCharsets.UTF_8).length;
                        line = new String(line.getBytes(StandardCharsets.UTF_8),
                            0,
                            truncatedLineLength,
                            StandardCharsets.UTF_8);
                        lineSize = line.getBytes(StandardCharsets.UTF_8).length +
                            System.lineSeparator().getBytes(StandardCharsets.UTF_8).length;
                    }

                    // 检查添加当前行是否会超出总大小限制
                    if (totalLogSize + lineSize > remainingSpace) {
                        // Stopping instead of skipping keeps the result a contiguous tail of the
                        // file.
                        break;
                    }

                    // Inserting at the front restores file order, since lines are read newest
                    // first.
                    logContent.insert(0, line + System.lineSeparator());
                    totalLogSize += lineSize;
                }
            }
        } catch (IOException e) {
            log.error("read log to feedback fail: {}", e.getMessage());
        }

        // trim drops the trailing separator. After an IOException, the lines gathered so far are
        // still stored.
        feedBackBody.setPluginLog(logContent.toString().trim());
    }

    private void saveUserContact(String contact) {
        // A null or empty contact keeps the previously saved contact.
        if (StringUtils.isEmpty(contact)) {
            return;
        }
        CodeElfPersistentState.getInstance().FeedbackUserContact = contact;
    }

    /**
     * Reads these keys from jsonObject: feedbackImgsPath, isChatHistory, needPluginLog,
     * needPluginInfo, feedbackType, contact and value. All work, including network calls, happens
     * on a pooled thread.
     */
    public void sendFeedBack(Project project, JSONObject jsonObject) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // 保存图片名称
            JSONArray jsonArray = Optional.ofNullable(jsonObject.getJSONArray("feedbackImgsPath"))
                .orElse(new JSONArray());
            // Only names whose upload succeeded are kept; they are joined with commas into the
            // attachment field.
            List<String> feedBackObsImages = new ArrayList<>();
            // 存量图片上传至obs
            for (Object value : jsonArray) {
                if (!(value instanceof String)) {
                    continue;
                }
                File file = new File((String) value);
                if (!file.exists()) {
                    log.error("Feedback file does not exist: {}", file.getAbsolutePath());
                    continue;
                }
                String fileName = file.getName();
                int dotIndex = fileName.lastIndexOf(".");
                // Uploads under a random 32-hex-character name plus the original extension.
                // "shot.png" gets ".png", "a.tar.gz" only ".gz", and a name without a dot gets no
                // extension.
                String uploadImageName = UUID.randomUUID().toString().replaceAll("-", "")
                    + (dotIndex >= 0 ? fileName.substring(dotIndex) : "");
                FeedbackUrlBody feedbackUrlBody = TsBotService.getInstance().getUploadImageUrl(project, uploadImageName);
                if (feedbackUrlBody == null) {
                    log.error("Failed to get upload URL for: {}", uploadImageName);
                    continue;
                }
                boolean isSuccess = TsBotService.getInstance().uploadImage(project, file, feedbackUrlBody);
                if (isSuccess) {
                    feedBackObsImages.add(uploadImageName);
                }
            }

            boolean isChatHistory = jsonObject.getBooleanValue("isChatHistory");
            boolean needPluginLog = jsonObject.getBooleanValue("needPluginLog");
            boolean needPluginInfo = jsonObject.getBooleanValue("needPluginInfo");
            String feedbackImgsName = String.join(",", feedBackObsImages);
            // 请求参数，历史诉求使用独立的反馈内容，保留当前诉求数据
            FeedBackBody currentBody = feedBackBody;
            if (isChatHistory) {
                feedBackBody = new FeedBackBody();
            }
            FeedBackBody sentBody = feedBackBody;
            feedBackBody.setFeedbackType(jsonObject.getString("feedbackType"));
            String contact = jsonObject.getString("contact");
            saveUserContact(contact);
            feedBackBody.setContact(contact);
            feedBackBody.setAttachment(feedbackImgsName);
            // Runs after the fixed fields are set, so chatId and description are filled before the
            // duplicate check below uses them.
            setValueFromWebview(jsonObject.getString("value"));

            // 是否为历史诉求：
            if (isChatHistory) {
                // History feedback carries no request, response, log or error data of the current
                // chat.
                feedBackBody.setRequestHeader("");
                feedBackBody.setRequestBody("");
                feedBackBody.setResponseFirstMsg("");
                feedBackBody.setResponseLastMsg("");
                feedBackBody.setPluginLog("");
                feedBackBody.setLastTraceId("");
                feedBackBody.setLastResponseId("");
                feedBackBody.setErrors(new ArrayList<>());
                // 判断当前的反馈内容与上次的chatId和反馈内容是否一致
                if (Objects.equals(lastFeedback.getFirst(), feedBackBody.getChatId()) &&
                    Objects.equals(lastFeedback.getSecond(), feedBackBody.getDescription())) {
                    // A repeat of the last history feedback is dropped without posting, but the
                    // in-progress body is still restored.
                    restoreFeedBackBody(currentBody, sentBody);
                    return;
                }
            } else {
                // 判断当前的反馈内容与上次的traceId和反馈内容是否一致
                if (Objects.equals(lastFeedback.getFirst(), feedBackBody.getLastTraceId()) &&
                    Objects.equals(lastFeedback.getSecond(), feedBackBody.getDescription())) {
                    // A repeat of the last normal feedback is dropped with no post and no
                    // notification.
                    return;
                }
            }

            setUserInfo();

            // 错误日志
            if (VersionUtil.isInternal() || needPluginLog) {
                // Errors are attached only on internal builds or when the user asked for the
                // plugin log.
                setErrorInfo(project);
            }

            // 环境信息
            if (VersionUtil.isInternal() || needPluginInfo) {
                feedBackBody.setEnvInfo(new FeedBackBody.EnvInfo());
            }
            // 非历史诉求且是内网版本 则上送插件日志至反馈结果
            if (!isChatHistory && VersionUtil.isInternal()) {
                // Called after the other fields are filled, so the log budget accounts for them.
                setPluginLog();
            }

            // 非历史诉求且是HC版本并且勾选了needPluginInfo 则上送插件日志至反馈结果
            if (!isChatHistory && VersionUtil.isHc() && needPluginInfo) {
                setPluginLog();
            }

            // Up to three immediate attempts. A false result and an exception both lead to the
            // next attempt; an exception is logged with its attempt number.
            int maxRetryCount = 3;
            boolean success = false;
            for (int retryCount = 0; retryCount < maxRetryCount && !success; retryCount++) {
                try {
                    success = TsBotService.getInstance().postFeedBack(project, feedBackBody);
                    if (success) {
                        // The duplicate-check key is updated only after a successful post.
                        lastFeedback = new Pair<>(isChatHistory ? feedBackBody.getChatId()
                            : feedBackBody.getLastTraceId(), feedBackBody.getDescription());
                        restoreFeedBackBody(currentBody, sentBody);
                        NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                            I18nBundle.message("chat.feedback.success"), null);
                        return;
                    }
                } catch (Exception e) {
                    log.error("Post feedback catch exception (attempt {}): {}", retryCount + 1, e.getMessage());
                }
            }

            restoreFeedBackBody(currentBody, sentBody);
            if (!success) {
                log.error("All retry attempts failed. Feedback not sent.");
                NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("chat.feedback.fail"), null);
            }
        });
    }

    /**
     * Restores only when a separate body was used (history feedback) and the field still points at
     * it. If clearFeedBackData replaced the field in the meantime, the newer body is kept.
     */
    private void restoreFeedBackBody(FeedBackBody currentBody, FeedBackBody sentBody) {
        if (sentBody != currentBody && feedBackBody == sentBody) {
            feedBackBody = currentBody;
        }
    }

    public FeedBackBody getFeedBackBody() {
        // Returns the live body, not a copy.
        return feedBackBody;
    }
}
