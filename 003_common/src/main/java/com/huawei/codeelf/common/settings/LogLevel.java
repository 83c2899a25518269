package com.huawei.codeelf.common.settings;

/**
 * Log levels offered in the settings; the level text is the logback level name.
 */
public enum LogLevel {
    DEBUG("DEBUG"),
    INFO("INFO"),
    ERROR("ERROR"),
    OFF("OFF");

    private final String level;

    LogLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Finds the level by its text, ignoring case; unknown or null text gives INFO.
     *
     * @param name level text
     * @return the level
     */
    public static LogLevel getByName(String name) {
        for (LogLevel value : values()) {
            if (value.level.equalsIgnoreCase(name)) {
                return value;
            }
        }
        return INFO;
    }

    @Override
    public String toString() {
        return level;
    }
}
