// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefApp: the embedded browser runtime (not available here).
package com.intellij.ui.jcef;

/** JCEF needs its native browser, which this machine doesn't have: isSupported answers false. */
public final class JBCefApp {
    private static final JBCefApp INSTANCE = new JBCefApp();

    private JBCefApp() {
    }

    public static boolean isSupported() {
        return false;
    }

    public static JBCefApp getInstance() {
        return INSTANCE;
    }

    public JBCefClient createClient() {
        return new JBCefClient();
    }
}
