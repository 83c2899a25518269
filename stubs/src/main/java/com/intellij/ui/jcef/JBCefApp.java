// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefApp: the embedded browser runtime.
package com.intellij.ui.jcef;

/** The browser stand-in draws nothing but keeps its pages' URLs, handlers and routers: isSupported answers true. */
public final class JBCefApp {
    private static final JBCefApp INSTANCE = new JBCefApp();

    private JBCefApp() {
    }

    public static boolean isSupported() {
        return true;
    }

    public static JBCefApp getInstance() {
        return INSTANCE;
    }

    public JBCefClient createClient() {
        return new JBCefClient();
    }
}
