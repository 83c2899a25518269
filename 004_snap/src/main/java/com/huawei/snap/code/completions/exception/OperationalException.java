/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.huawei.snap.code.completions.exception;

/**
 * 不支持的操作
 */
public class OperationalException extends RuntimeException {
    public OperationalException(String message) {
        super(message);
    }
}
