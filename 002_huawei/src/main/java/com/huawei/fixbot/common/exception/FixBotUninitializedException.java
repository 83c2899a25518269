package com.huawei.fixbot.common.exception;

/**
 * fixbot can not be used exception
 */
public class FixBotUninitializedException extends FixBotException {
    /**
     * Checked exception carrying only a message, like its FixBotException parent.
     */
    public FixBotUninitializedException(String message) {
        super(message);
    }
}
