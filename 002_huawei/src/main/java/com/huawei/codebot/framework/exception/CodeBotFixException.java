/*
 * Marks a fixer's failure on a file, keeping the failing object as detail and the cause.
 */
package com.huawei.codebot.framework.exception;

/**
 * a fixer failed on a file
 */
public class CodeBotFixException extends CodeBotRuntimeException {
    private static final long serialVersionUID = 1L;

    public CodeBotFixException(String message, Object detail, Throwable cause) {
        super(message, detail, cause);
    }
}
