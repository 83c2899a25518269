// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationNamesInfo: the IDE's product names.
package com.intellij.openapi.application;

public class ApplicationNamesInfo {
    private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

    public static ApplicationNamesInfo getInstance() {
        return INSTANCE;
    }

    public String getProductName() {
        return "IDEA";
    }

    public String getFullProductName() {
        return "IntelliJ IDEA";
    }
}
