package com.huawei.codebot.framework.exception;

/**
 * an argument or option value could not be parsed; the detail holds the raw value
 */
public class CodeBotParseArgumentException extends CodeBotRuntimeException {
    private static final long serialVersionUID = 1L;

    public CodeBotParseArgumentException(String message, String value, Throwable cause) {
        super(message + ": " + value, value, cause);
    }
}
