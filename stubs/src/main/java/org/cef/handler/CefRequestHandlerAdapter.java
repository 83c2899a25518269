// Stand-in for JCEF's org.cef.handler.CefRequestHandlerAdapter: every request goes to the network.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;

/**
 * Only this method is defined here; JCEF's adapter also has onBeforeBrowse.
 */
public abstract class CefRequestHandlerAdapter implements CefRequestHandler {
    @Override
    public CefResourceRequestHandler getResourceRequestHandler(CefBrowser browser, CefFrame frame, CefRequest request,
        boolean isNavigation, boolean isDownload, String requestInitiator, BoolRef disableDefaultHandling) {
        return null;
    }
}
