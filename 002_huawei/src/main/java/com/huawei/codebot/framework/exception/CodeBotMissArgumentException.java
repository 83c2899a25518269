package com.huawei.codebot.framework.exception;

/**
 * a critical command-line argument is missing or invalid
 */
public class CodeBotMissArgumentException extends CodeBotRuntimeException {
    private static final long serialVersionUID = 1L;

    public CodeBotMissArgumentException(String message) {
        super(message);
    }
}
