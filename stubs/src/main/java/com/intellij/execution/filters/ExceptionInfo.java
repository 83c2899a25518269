// Stand-in for the IntelliJ Platform's com.intellij.execution.filters.ExceptionInfo: an exception message line of console output.
package com.intellij.execution.filters;

/** Recognises "pkg.SomeException: message" and "Exception in thread ... pkg.SomeException" lines. */
public class ExceptionInfo {
    private static final java.util.regex.Pattern EXCEPTION = java.util.regex.Pattern.compile(
        "^(?:Exception in thread \"[^\"]*\" |Caused by: )?((?:[\\w$]+\\.)+[\\w$]*(?:Exception|Error|Throwable))(?::.*)?$");

    private final int classNameOffset;
    private final String exceptionClassName;
    /**
     * This is stored but never exposed here, though the platform's ExceptionInfo has
     * getExceptionMessage.
     */
    private final String exceptionMessage;

    public ExceptionInfo(int classNameOffset, String exceptionClassName, String exceptionMessage) {
        this.classNameOffset = classNameOffset;
        this.exceptionClassName = exceptionClassName;
        this.exceptionMessage = exceptionMessage;
    }

    public static ExceptionInfo parseMessage(String line, int textEndOffset) {
        String trimmed = line.trim();
        java.util.regex.Matcher matcher = EXCEPTION.matcher(trimmed);
        if (!matcher.matches()) {
            return null;
        }
        int colon = trimmed.indexOf(':', matcher.end(1));
        String message = colon < 0 ? "" : trimmed.substring(colon + 1).trim();
        return new ExceptionInfo(textEndOffset - line.length() + line.indexOf(matcher.group(1)), matcher.group(1), message);
    }

    public int getClassNameOffset() {
        return classNameOffset;
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }
}
