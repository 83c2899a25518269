package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;

/**
 * Logging of the DT-agent workflow steps.
 */
public final class DTLogUtils {
    private static final int MAX_LOGGED_LENGTH = 2000;

    private DTLogUtils() {
    }

    /**
     * Logs a message handed to the chat (cut to 2000 characters).
     */
    public static void printConsumerLog(String message) {
        String text = message == null ? "null" : message;
        LogUtil.info("[DT-Agent] consumer message: {}",
                text.length() > MAX_LOGGED_LENGTH ? text.substring(0, MAX_LOGGED_LENGTH) + "..." : text);
    }

    /**
     * Logs a workflow step with the current time in milliseconds.
     */
    public static void printTimeLog(String step) {
        LogUtil.info("[DT-Agent] {} at {}", step, System.currentTimeMillis());
    }
}
