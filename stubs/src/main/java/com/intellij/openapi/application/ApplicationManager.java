// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationManager: holds the one application.
package com.intellij.openapi.application;

import com.huawei.stubs.ide.ApplicationImpl;

public class ApplicationManager {
    private static volatile Application application;

    public static Application getApplication() {
        // Creates the application lazily; IntelliJ's returns the one set at startup.
        if (application == null) {
            synchronized (ApplicationManager.class) {
                if (application == null) {
                    application = new ApplicationImpl();
                }
            }
        }
        return application;
    }
}
