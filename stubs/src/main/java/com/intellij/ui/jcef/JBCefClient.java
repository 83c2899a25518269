// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefClient: a browser client: the handlers of its browsers and JCEF's client with its message routers.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

import org.cef.CefClient;

public class JBCefClient implements Disposable {
    private final CefClient cefClient = new CefClient();
    private final java.util.List<Object> handlers = new java.util.concurrent.CopyOnWriteArrayList<>();

    public CefClient getCefClient() {
        return cefClient;
    }

    public JBCefClient addLoadHandler(org.cef.handler.CefLoadHandler handler, org.cef.browser.CefBrowser browser) {
        handlers.add(handler);
        return this;
    }

    public JBCefClient addRequestHandler(org.cef.handler.CefRequestHandler handler, org.cef.browser.CefBrowser browser) {
        handlers.add(handler);
        return this;
    }

    public JBCefClient addKeyboardHandler(org.cef.handler.CefKeyboardHandler handler, org.cef.browser.CefBrowser browser) {
        handlers.add(handler);
        return this;
    }

    @Override
    public void dispose() {
        handlers.clear();
    }
}
