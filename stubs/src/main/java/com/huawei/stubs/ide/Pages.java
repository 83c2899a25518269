// Stand-in internals for the IntelliJ Platform: the embedded browsers' pages as the host sees them: the scripts they are given, and their queries.
package com.huawei.stubs.ide;

import com.intellij.ui.jcef.JBCefBrowser;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;

/** Open browsers; each script a page is given goes to the host; the host's queries go to a page's routers. */
public final class Pages {
    private static final List<JBCefBrowser> OPEN = new CopyOnWriteArrayList<>();
    private static volatile BiConsumer<CefBrowser, String> host = (browser, script) -> { };

    private Pages() {
    }

    public static void opened(JBCefBrowser browser) {
        OPEN.add(browser);
    }

    public static void closed(JBCefBrowser browser) {
        OPEN.remove(browser);
    }

    /** Where the pages' scripts (executeJavaScript) go. */
    public static void setHost(BiConsumer<CefBrowser, String> scripts) {
        host = scripts;
    }

    public static void script(CefBrowser browser, String code) {
        host.accept(browser, code);
    }

    /** The open browser shown inside the container (its component is, or lies within, it); null when none. */
    public static JBCefBrowser within(Component container) {
        for (JBCefBrowser browser : OPEN) {
            if (browser.getComponent() == container || SwingUtilities.isDescendingFrom(browser.getComponent(), container)) {
                return browser;
            }
        }
        return null;
    }

    /** The page's query, as its window.<query function> sends it: to its client's message routers. */
    public static void query(JBCefBrowser browser, long queryId, String request, CefQueryCallback callback) {
        for (CefMessageRouter router : browser.getJBCefClient().getCefClient().getMessageRouters()) {
            router.query(browser.getCefBrowser(), mainFrame(browser.getCefBrowser()), queryId, request, false, callback);
        }
    }

    /** The main frame of the browser's page: its address is the browser's. */
    public static CefFrame mainFrame(CefBrowser browser) {
        return new CefFrame() {
            @Override
            public boolean isMain() {
                return true;
            }

            @Override
            public String getURL() {
                return browser.getURL();
            }
        };
    }
}
