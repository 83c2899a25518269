// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefBrowser: a browser component, wrapping JCEF's CefBrowser without rendering.
package com.intellij.ui.jcef;

import com.intellij.openapi.diagnostic.Logger;
import java.awt.BorderLayout;
import java.lang.reflect.Proxy;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.intellij.openapi.Disposable;
import org.cef.browser.CefBrowser;

/** A browser that renders nothing: its CefBrowser keeps the URL, logs scripts, and shows a label. */
public class JBCefBrowser implements Disposable {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("JBCefBrowser");

    private final JBCefClient client;
    private final JPanel component = new JPanel(new BorderLayout());
    private final CefBrowser cefBrowser;
    private volatile String url;

    JBCefBrowser(JBCefClient client, String url) {
        this.client = client;
        this.url = url;
        component.add(new JLabel("Embedded browser not available: " + url), BorderLayout.CENTER);
        this.cefBrowser = (CefBrowser) Proxy.newProxyInstance(CefBrowser.class.getClassLoader(), new Class<?>[] {CefBrowser.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getURL":
                        return this.url;
                    case "loadURL":
                        this.url = (String) args[0];
                        return null;
                    case "getUIComponent":
                        return component;
                    case "executeJavaScript":
                        LOG.fine("script for " + this.url + ": " + args[0]);
                        return null;
                    case "toString":
                        return "CefBrowser(" + this.url + ")";
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        return defaultValue(method.getReturnType());
                }
            });
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == void.class || !type.isPrimitive()) {
            return null;
        }
        return type == double.class ? (Object) 0d : type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : (Object) 0;
    }

    public static JBCefBrowserBuilder createBuilder() {
        return new JBCefBrowserBuilder();
    }

    public CefBrowser getCefBrowser() {
        return cefBrowser;
    }

    public JComponent getComponent() {
        return component;
    }

    public JBCefClient getJBCefClient() {
        return client;
    }

    public void openDevtools() {
        LOG.info("no devtools without the native browser: " + url);
    }

    public void loadURL(String url) {
        this.url = url;
    }

    @Override
    public void dispose() {
    }
}
