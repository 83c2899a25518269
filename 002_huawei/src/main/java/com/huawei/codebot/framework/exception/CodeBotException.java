package com.huawei.codebot.framework.exception;

/**
 * base checked exception of CodeBot. The command-line mains catch it last and exit with status 1.
 */
public class CodeBotException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * the object the failing step worked on, e.g. the record that could not be stored; may be null
     */
    private final transient Object detail;

    public CodeBotException(String message) {
        this(message, null, null);
    }

    public CodeBotException(String message, Throwable cause) {
        this(message, null, cause);
    }

    public CodeBotException(String message, Object detail, Throwable cause) {
        super(message, cause);
        this.detail = detail;
    }

    public Object getDetail() {
        return detail;
    }
}
