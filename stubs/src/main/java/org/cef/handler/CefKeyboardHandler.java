// Stand-in for JCEF's org.cef.handler.CefKeyboardHandler: told of the page's key events.
package org.cef.handler;

import org.cef.browser.CefBrowser;

public interface CefKeyboardHandler {
    boolean onKeyEvent(CefBrowser browser, CefKeyEvent event);

    /** A key event: its type and the key's Windows code. */
    final class CefKeyEvent {
        public enum EventType {
            KEYEVENT_RAWKEYDOWN
        }

        public EventType type;

        public int windows_key_code;
    }
}
