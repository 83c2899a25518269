package com.huawei.snap.chat.jcefseries.browser;

import com.huawei.codeelf.common.util.RegistryUtils;
import com.intellij.openapi.project.Project;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefClient;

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
        JBCefClient client = JBCefApp.getInstance().createClient();
        JBCefBrowser browser = JBCefBrowser.createBuilder()
            .setClient(client)
            .setOffScreenRendering(RegistryUtils.isOsrEnabled())
            .setUrl(url)
            .createBrowser();
        client.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadEnd(CefBrowser cefBrowser, CefFrame frame, int httpStatusCode) {
                if (frame == null || !frame.isMain()) {
                    return;
                }
                log.debug("Complain page loaded for {}, status {}", project.getName(), httpStatusCode);
                cefBrowser.executeJavaScript("window.postMessage(" + content + ", '*');", cefBrowser.getURL(), 0);
            }
        }, browser.getCefBrowser());
        return browser;
    }
}
