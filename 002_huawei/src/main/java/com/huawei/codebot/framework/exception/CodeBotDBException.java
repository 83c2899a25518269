package com.huawei.codebot.framework.exception;

/**
 * a record could not be stored; the detail holds the record
 */
public class CodeBotDBException extends CodeBotRuntimeException {
    private static final long serialVersionUID = 1L;

    public CodeBotDBException(String message, Object record, Throwable cause) {
        super(message, record, cause);
    }
}
