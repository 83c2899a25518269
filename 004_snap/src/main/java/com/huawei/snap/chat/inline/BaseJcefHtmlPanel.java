package com.huawei.snap.chat.inline;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefMessageRouterHandler;
import org.cef.handler.CefRequestHandler;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A local web page in a JCEF browser, joined to the plug-in in both directions: the page calls
 * {@code window.<routing name>({request: json})} (see {@link #addRouting}), and the plug-in posts
 * JSON messages to the page's {@code window.postMessageForJava(message)}.
 */
public abstract class BaseJcefHtmlPanel implements Disposable {
    private static final Logger log = LoggerFactory.getLogger(BaseJcefHtmlPanel.class);

    private final Project project;

    private final String url;

    private final JBCefClient jbCefClient;

    private final JBCefBrowser jbCefBrowser;

    private final List<CefMessageRouter> messageRouters = new ArrayList<>();

    /**
     * Loads the page in a new browser.
     *
     * @param project project
     * @param url the page
     * @param isOffScreenRendering whether the browser renders off screen
     */
    protected BaseJcefHtmlPanel(@NotNull Project project, @NotNull String url, boolean isOffScreenRendering) {
        this.project = project;
        this.url = url;
        this.jbCefClient = JBCefApp.getInstance().createClient();
        this.jbCefBrowser = JBCefBrowser.createBuilder()
            .setClient(jbCefClient)
            .setOffScreenRendering(isOffScreenRendering)
            .setUrl(url)
            .createBrowser();
        Disposer.register(this, jbCefBrowser);
        Disposer.register(this, jbCefClient);
    }

    public Project getProject() {
        return project;
    }

    public JComponent getComponent() {
        return jbCefBrowser.getComponent();
    }

    public CefBrowser getCefBrowser() {
        return jbCefBrowser.getCefBrowser();
    }

    /**
     * The browser component that holds a CEF browser of this panel.
     *
     * @param cefBrowser CEF browser
     * @return this panel's browser when the CEF browser is its own, else null
     */
    protected JBCefBrowser getJBCefBrowser(CefBrowser cefBrowser) {
        return jbCefBrowser.getCefBrowser() == cefBrowser ? jbCefBrowser : null;
    }

    protected void addLoadHandler(CefLoadHandler handler) {
        jbCefClient.addLoadHandler(handler, jbCefBrowser.getCefBrowser());
    }

    protected void addRequestHandler(CefRequestHandler handler) {
        jbCefClient.addRequestHandler(handler, jbCefBrowser.getCefBrowser());
    }

    protected void addKeyboardHandler(CefKeyboardHandler handler) {
        jbCefClient.addKeyboardHandler(handler, jbCefBrowser.getCefBrowser());
    }

    /**
     * Lets the page call the handler as {@code window.<name>({request: json, onSuccess, onFailure})}
     * (cancel: {@code window.<name>Cancel}).
     *
     * @param name JavaScript function name
     * @param handler handler of the page's queries
     */
    protected void addRouting(String name, CefMessageRouterHandler handler) {
        CefMessageRouter router = CefMessageRouter.create(new CefMessageRouter.CefMessageRouterConfig(name,
            name + "Cancel"));
        router.addHandler(handler, true);
        jbCefClient.getCefClient().addMessageRouter(router);
        messageRouters.add(router);
    }

    /**
     * Checks that the page is among the plug-in's resources: "http://host/a/b.html" must be the
     * classpath resource "directory/a/b.html". The request handler added by the panel serves it.
     *
     * @param directory classpath folder of the pages
     * @param host host name the pages are loaded under
     */
    protected void handleResourcesFromDirectory(String directory, String host) {
        try {
            URI uri = new URI(url);
            if (!host.toLowerCase(Locale.ROOT).equals(uri.getHost())) {
                log.warn("Page {} is not under host {}", url, host);
                return;
            }
            String resource = directory + uri.getPath();
            if (getClass().getClassLoader().getResource(resource) == null) {
                log.warn("Page resource {} not found", resource);
            }
        } catch (URISyntaxException e) {
            log.warn("Bad page url {}: {}", url, e.getMessage());
        }
    }

    public void executeJavaScript(String script) {
        CefBrowser browser = jbCefBrowser.getCefBrowser();
        browser.executeJavaScript(script, browser.getURL(), 0);
    }

    /**
     * Posts a JSON message as is.
     *
     * @param json message text, e.g. from JSON.toJSONString
     */
    public void postRawMessage(String json) {
        executeJavaScript(String.format(Locale.ENGLISH, "window.postMessageForJava(%s);", json));
    }

    /**
     * Posts {"type": type}.
     *
     * @param type message type
     */
    public void postMessage(String type) {
        postMessage(type, null);
    }

    /**
     * Posts {"type": type, "value": value}; a null value is left out.
     *
     * @param type message type
     * @param value message value
     */
    public void postMessage(String type, Object value) {
        JSONObject message = new JSONObject();
        message.put("type", type);
        if (value != null) {
            message.put("value", value);
        }
        postRawMessage(JSON.toJSONString(message));
    }

    @Override
    public void dispose() {
        if (!messageRouters.isEmpty()) {
            messageRouters.forEach(router -> {
                jbCefClient.getCefClient().removeMessageRouter(router);
                router.dispose();
            });
            messageRouters.clear();
        }
    }
}
