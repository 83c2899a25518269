package com.huawei.codeelf.common.model;

import com.huawei.codeelf.common.util.PluginInfoUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a feedback upload: what the user wrote, the last request and answer, recent errors,
 * environment and plug-in log.
 */
@Data
public class FeedBackBody {
    private String feedbackType;

    private String description;

    private String contact;

    /** Names of the uploaded pictures, comma separated. */
    private String attachment;

    private String chatId;

    private String timestamp;

    private int messageCount;

    private List<RecentConversations> recentConversations = new ArrayList<>();

    private String lastTraceId;

    private String lastResponseId;

    private String requestHeader;

    private String requestBody;

    private String responseFirstMsg;

    private String responseLastMsg;

    private UserInfo userInfo;

    private List<Error> errors = new ArrayList<>();

    private EnvInfo envInfo;

    private String pluginLog;

    /**
     * The user who sends the feedback.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserInfo {
        private String userId;

        private String userDepart;
    }

    /**
     * A failed request: its text and when it happened (ISO-8601).
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Error {
        private String errorText;

        private String timestamp;
    }

    /**
     * One message of the conversation the feedback is about.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RecentConversations {
        private String role;

        private String content;
    }

    /**
     * IDE, plug-in and system the feedback comes from, read when it is built.
     */
    @Data
    public static class EnvInfo {
        private String ideName = PluginInfoUtils.getIdeNameVersion();

        private String ideVersion = PluginInfoUtils.getIdeaVersion();

        private String pluginName = PluginInfoUtils.getPluginName();

        private String pluginVersion = PluginInfoUtils.getPluginVersion();

        private String osName = System.getProperty("os.name");

        private String osVersion = System.getProperty("os.version");

        private String osArch = System.getProperty("os.arch");

        private String javaVersion = System.getProperty("java.version");
    }
}
