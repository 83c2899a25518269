// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefBrowser: a browser component with its JCEF browser, drawing nothing.
package com.intellij.ui.jcef;

import com.huawei.stubs.ide.Pages;
import com.intellij.openapi.Disposable;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.cef.browser.CefBrowser;

/** A browser that renders nothing: its CefBrowser keeps the URL and hands scripts to the host (see Pages). */
public class JBCefBrowser implements Disposable {
    private final JBCefClient client;
    private final JPanel component = new JPanel(new BorderLayout());
    private final CefBrowser cefBrowser;
    private final String url;

    JBCefBrowser(JBCefClient client, String url) {
        this.client = client;
        this.url = url;
        this.cefBrowser = new CefBrowser() {
            @Override
            public Component getUIComponent() {
                return component;
            }

            @Override
            public String getURL() {
                return JBCefBrowser.this.url;
            }

            // An empty body, unlike JCEF, whose reload loads the current page again.
            @Override
            public void reload() {
            }

            @Override
            public void close(boolean force) {
                dispose();
            }

            @Override
            public void executeJavaScript(String code, String scriptUrl, int line) {
                Pages.script(this, code);
            }

            @Override
            public String toString() {
                return "CefBrowser(" + JBCefBrowser.this.url + ")";
            }
        };
        Pages.opened(this);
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

    /**
     * Only logs; the platform opens a DevTools window for the page.
     */
    public void openDevtools() {
        java.util.logging.Logger.getLogger("JBCefBrowser").info("no devtools: the browser draws nothing: " + url);
    }

    @Override
    public void dispose() {
        Pages.closed(this);
    }
}
