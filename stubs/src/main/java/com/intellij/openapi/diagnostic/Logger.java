// Stand-in for the IntelliJ Platform's com.intellij.openapi.diagnostic.Logger: the IDE log (here java.util.logging).
package com.intellij.openapi.diagnostic;

public class Logger {
    private final java.util.logging.Logger delegate;

    private Logger(String name) {
        delegate = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getInstance(Class<?> type) {
        // The logger is named by the bare class name here, while the platform prefixes class names
        // with '#'.
        return new Logger(type.getName());
    }

    public static Logger getInstance(String name) {
        return new Logger(name);
    }

    public void debug(String message) {
        delegate.fine(message);
    }

    public void info(String message) {
        delegate.info(message);
    }

    public void warn(String message) {
        delegate.warning(message);
    }

    public void warn(String message, Throwable t) {
        delegate.log(java.util.logging.Level.WARNING, message, t);
    }

    public void error(String message) {
        delegate.severe(message);
    }

    public void error(String message, Throwable t) {
        delegate.log(java.util.logging.Level.SEVERE, message, t);
    }
}
