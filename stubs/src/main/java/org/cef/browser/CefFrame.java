// Stand-in for JCEF's org.cef.browser.CefFrame: a frame of a page.
package org.cef.browser;

public interface CefFrame {
    boolean isMain();

    String getURL();
}
