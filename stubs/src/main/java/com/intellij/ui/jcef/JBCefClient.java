// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefClient: a browser client: the handlers of its browsers.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

public class JBCefClient implements Disposable {
    private volatile boolean disposed;
    private final java.util.List<Object> handlers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** JCEF's own client needs the native browser, which is not here (JBCefApp.isSupported() is false). */
    public org.cef.CefClient getCefClient() {
        throw new UnsupportedOperationException("JCEF is not supported in this IDE stand-in");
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

    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        disposed = true;
    }
}
