// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ConfigurationException: a settings page could not apply its values.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
