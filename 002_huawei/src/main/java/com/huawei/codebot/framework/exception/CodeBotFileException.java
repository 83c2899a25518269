package com.huawei.codebot.framework.exception;

/**
 * a file or directory could not be read, written or found
 */
public class CodeBotFileException extends CodeBotRuntimeException {
    private static final long serialVersionUID = 1L;

    public CodeBotFileException(String message) {
        super(message);
    }

    public CodeBotFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
