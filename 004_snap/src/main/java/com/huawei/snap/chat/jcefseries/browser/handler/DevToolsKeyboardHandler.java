package com.huawei.snap.chat.jcefseries.browser.handler;

import com.intellij.ui.jcef.JBCefBrowser;

import java.awt.event.KeyEvent;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;

/**
 * 网页开发者工具快捷键处理类
 *
 * F12 opens the developer tools of the page when they are enabled for it.
 */
public class DevToolsKeyboardHandler extends CefKeyboardHandlerAdapter {
    private final JBCefBrowser jbCefBrowser;

    private final boolean devToolsEnabled;

    /**
     * 网页开发者工具快捷键处理类
     *
     * @param jbCefBrowser the page's browser
     * @param devToolsEnabled whether F12 opens the developer tools
     */
    public DevToolsKeyboardHandler(JBCefBrowser jbCefBrowser, boolean devToolsEnabled) {
        this.jbCefBrowser = jbCefBrowser;
        this.devToolsEnabled = devToolsEnabled;
    }

    @Override
    public boolean onKeyEvent(CefBrowser browser, CefKeyboardHandler.CefKeyEvent event) {
        if (devToolsEnabled && jbCefBrowser != null
            && event.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN
            && event.windows_key_code == KeyEvent.VK_F12) {
            jbCefBrowser.openDevtools();
            return true;
        }
        return false;
    }
}
