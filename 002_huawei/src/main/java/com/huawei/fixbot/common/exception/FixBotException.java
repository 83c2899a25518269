/*
 * Checked exception, since it extends Exception, carrying only a message.
 */
package com.huawei.fixbot.common.exception;

/**
 * basic runtime exception
 *
 */
public class FixBotException extends Exception {
    public FixBotException(String message) {
        super(message);
    }
}
