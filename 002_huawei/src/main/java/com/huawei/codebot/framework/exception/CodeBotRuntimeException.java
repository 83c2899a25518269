/*
 * The unchecked-sounding middle of the CodeBot exception tree, still checked because it extends
 * CodeBotException.
 */
package com.huawei.codebot.framework.exception;

/**
 * failure while CodeBot is running: argument parsing, file access, analysis or fixing
 */
public class CodeBotRuntimeException extends CodeBotException {
    private static final long serialVersionUID = 1L;

    public CodeBotRuntimeException(String message) {
        super(message);
    }

    /**
     * Takes the message from the cause, so a null cause leaves both message and cause null.
     */
    public CodeBotRuntimeException(Exception cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public CodeBotRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public CodeBotRuntimeException(String message, Object detail, Throwable cause) {
        super(message, detail, cause);
    }
}
