package com.huawei.utcore.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log of the unit-test generation engine. It writes to the "com.huawei.utcore" logger while the
 * plug-in's logging is on (LogConfigUtil switches it) and drops every line while it is off.
 */
public final class LogUtil {
    private static final Logger LOG = LoggerFactory.getLogger("com.huawei.utcore");

    private static volatile boolean enabled = true;

    private LogUtil() {
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Logs at info level; arguments fill the {} placeholders, a trailing throwable is logged with
     * its stack.
     */
    public static void info(String format, Object... args) {
        if (enabled) {
            LOG.info(format, args);
        }
    }

    public static void debug(String format, Object... args) {
        if (enabled) {
            LOG.debug(format, args);
        }
    }

    public static void warn(String format, Object... args) {
        if (enabled) {
            LOG.warn(format, args);
        }
    }

    public static void error(String format, Object... args) {
        if (enabled) {
            LOG.error(format, args);
        }
    }
}
