// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationInfo: the IDE's name and version.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public class ApplicationInfo {
    private static final ApplicationInfo INSTANCE = new ApplicationInfo();

    public static ApplicationInfo getInstance() {
        return INSTANCE;
    }

    public BuildNumber getBuild() {
        return BuildNumber.CURRENT;
    }

    public String getApiVersion() {
        return BuildNumber.CURRENT.asString();
    }

    public String getFullApplicationName() {
        return ApplicationNamesInfo.getInstance().getFullProductName() + " " + getFullVersion();
    }

    public String getFullVersion() {
        // Fixed here; IntelliJ returns the running IDE's version.
        return "2024.1";
    }

    public String getVersionName() {
        return ApplicationNamesInfo.getInstance().getFullProductName();
    }
}
