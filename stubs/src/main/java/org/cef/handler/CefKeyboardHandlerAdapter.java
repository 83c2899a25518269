// Stand-in for JCEF's org.cef.handler.CefKeyboardHandlerAdapter.
package org.cef.handler;

import org.cef.browser.CefBrowser;

/**
 * JCEF's adapter also has onPreKeyEvent.
 */
public abstract class CefKeyboardHandlerAdapter implements CefKeyboardHandler {
    @Override
    public boolean onKeyEvent(CefBrowser browser, CefKeyEvent event) {
        return false;
    }
}
