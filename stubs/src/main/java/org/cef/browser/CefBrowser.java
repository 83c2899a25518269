// Stand-in for JCEF's org.cef.browser.CefBrowser: a browser of one page.
package org.cef.browser;

import java.awt.Component;

public interface CefBrowser {
    Component getUIComponent();

    String getURL();

    void reload();

    void close(boolean force);

    void executeJavaScript(String code, String url, int line);
}
