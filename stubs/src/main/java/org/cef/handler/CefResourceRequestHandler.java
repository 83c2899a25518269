// Stand-in for JCEF's org.cef.handler.CefResourceRequestHandler: gives the handler that answers one request.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.network.CefRequest;

public interface CefResourceRequestHandler {
    CefResourceHandler getResourceHandler(CefBrowser browser, CefFrame frame, CefRequest request);
}
