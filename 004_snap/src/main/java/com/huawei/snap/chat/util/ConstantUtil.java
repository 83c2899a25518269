package com.huawei.snap.chat.util;

/**
 * 对话长度限制常量
 *
 * Defaults in characters/tokens; PluginConfigService replaces them with the limits the server's plug-in
 * configuration gives per agent.
 */
public final class ConstantUtil {
    /**
     * Longest text sent with one question.
     */
    public static int MAX_SENDMESSAGE_LENGTH = 16000;

    /**
     * Longest text sent with one question to the workspace agent.
     */
    public static int MAX_SENDMESSAGE_LENGTH_WORKSPACE = 16000;

    /**
     * Longest code sent to generate unit tests.
     */
    public static int MAX_UT_MESSAGE_LENGTH = 16000;

    /**
     * Longest code sent to generate XTS cases.
     */
    public static int MAX_XTS_MESSAGE_LENGTH = 16000;

    /**
     * Longest console log sent with a debug question.
     */
    public static int MAX_DEBUG_LOG_LENGTH = 16000;

    private ConstantUtil() {
    }
}
