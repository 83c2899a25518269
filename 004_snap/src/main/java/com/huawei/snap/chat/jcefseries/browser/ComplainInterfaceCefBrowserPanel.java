/*
 * Creates a browser for a given page and, after its main frame loads, runs a script that posts the
 * given JSON to the page. The message is sent only to the origin (scheme, host and port) of the
 * address first requested. If the loaded frame has ended up on another origin, for example after a
 * redirect, nothing is posted. The text is passed through toJsString so it reaches the script as
 * one quoted string literal. The singleton has no fields, so each call is independent and gets its
 * own client.
 */
package com.huawei.snap.chat.jcefseries.browser;

import com.huawei.codeelf.common.util.RegistryUtils;
import com.intellij.openapi.project.Project;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 投诉页面浏览器
 *
 * Builds the browser of the complaint dialog: it loads the complaint platform page and, once the page
 * has loaded, hands it the complaint message from the chat page through {@code window.postMessage}.
 */
public final class ComplainInterfaceCefBrowserPanel {
    private static final Logger log = LoggerFactory.getLogger(ComplainInterfaceCefBrowserPanel.class);

    private static final ComplainInterfaceCefBrowserPanel INSTANCE = new ComplainInterfaceCefBrowserPanel();

    private ComplainInterfaceCefBrowserPanel() {
    }

    public static ComplainInterfaceCefBrowserPanel getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the complaint browser.
     *
     * @param project project
     * @param url complaint page address
     * @param content the chat page's complaint message (JSON text)
     * @return browser showing the page
     */
    public JBCefBrowser createCefBrowser(Project project, String url, String content) {
        // Each call builds a new client and registers the load handler on it for this browser
        // only.
        JBCefClient client = JBCefApp.getInstance().createClient();
        // Computed once from the requested address; it is null when that address fails to parse or
        // lacks a scheme or host, and then no message is ever posted.
        String targetOrigin = originOf(url);
        JBCefBrowser browser = JBCefBrowser.createBuilder()
            .setClient(client)
            .setOffScreenRendering(RegistryUtils.isOsrEnabled())
            .setUrl(url)
            .createBrowser();
        client.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadEnd(CefBrowser cefBrowser, CefFrame frame, int httpStatusCode) {
                // Sub-frames also fire this event, so only the main frame is handled; a later
                // navigation of the main frame can post the message again.
                if (frame == null || !frame.isMain()) {
                    return;
                }
                log.debug("Complain page loaded for {}, status {}", project.getName(), httpStatusCode);
                // The frame's current URL is checked, not the requested one, so a page that moved
                // to another host or port gets nothing.
                if (targetOrigin == null || !targetOrigin.equals(originOf(frame.getURL()))) {
                    return;
                }
                // The page runs JSON.parse on the quoted text, so content must be valid JSON; a
                // null content becomes the text "null", which parses to null. The second argument
                // restricts delivery to a window of that origin.
                cefBrowser.executeJavaScript("window.postMessage(JSON.parse(" + toJsString(String.valueOf(content))
                    + "), " + toJsString(targetOrigin) + ");", frame.getURL(), 0);
            }
        }, browser.getCefBrowser());
        return browser;
    }

    private static String originOf(String address) {
        if (address == null) {
            return null;
        }
        try {
            URI uri = new URI(address);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return null;
            }
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            // Default ports are dropped so an explicit ":443" and an address without a port
            // compare equal; -1 is the URI value for no port.
            if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
                port = -1;
            }
            return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (port == -1 ? "" : ":" + port);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static String toJsString(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
