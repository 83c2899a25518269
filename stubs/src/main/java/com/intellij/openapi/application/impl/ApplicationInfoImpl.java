// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.impl.ApplicationInfoImpl: the application info read before start.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ex.ApplicationInfoEx;

public class ApplicationInfoImpl extends ApplicationInfoEx {
    private static final ApplicationInfoImpl INSTANCE = new ApplicationInfoImpl();

    public static ApplicationInfoEx getShadowInstance() {
        return INSTANCE;
    }
}
