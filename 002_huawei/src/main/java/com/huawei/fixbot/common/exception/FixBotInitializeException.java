/*
 * Checked exception thrown when annotated fields cannot be initialised from JSON.
 */
package com.huawei.fixbot.common.exception;

/**
 * fixbot initialize exception
 *
 */
public class FixBotInitializeException extends FixBotException {
    public FixBotInitializeException(String message) {
        super(message);
    }
}
