package com.huawei.codebot.framework.exception;

import com.huawei.codebot.framework.api.CodeBotResultCode;

/**
 * ends a run early with a result code rather than as a failure, e.g. after printing the version.
 * The command-line mains exit with the code of {@link #getErrorCode()}.
 */
public class CodeBotWarning extends CodeBotException {
    private static final long serialVersionUID = 1L;

    private final CodeBotResultCode errorCode;

    public CodeBotWarning(CodeBotResultCode errorCode, String message, Object detail, Throwable cause) {
        super(message, detail, cause);
        this.errorCode = errorCode;
    }

    public CodeBotResultCode getErrorCode() {
        return errorCode;
    }
}
