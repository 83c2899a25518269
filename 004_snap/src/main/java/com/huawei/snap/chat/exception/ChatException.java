package com.huawei.snap.chat.exception;

/**
 * 对话请求异常
 *
 * The message is the error code or the localized error text the caller matches on
 * (ChatMessageManager.handleChatException); the server's own error text, if any, is kept apart.
 */
public class ChatException extends Exception {
    private static final long serialVersionUID = -4459236415263405279L;

    private final String traceId;

    private final String errorMsg;

    /**
     * 对话请求异常
     *
     * @param traceId trace id of the request, may be null
     * @param message error code or localized error text
     */
    public ChatException(String traceId, String message) {
        this(traceId, message, null);
    }

    /**
     * 对话请求异常
     *
     * @param traceId trace id of the request
     * @param errorCode the server's error code
     * @param errorMsg the server's error text
     */
    public ChatException(String traceId, String errorCode, String errorMsg) {
        super(errorCode);
        this.traceId = traceId;
        this.errorMsg = errorMsg;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
