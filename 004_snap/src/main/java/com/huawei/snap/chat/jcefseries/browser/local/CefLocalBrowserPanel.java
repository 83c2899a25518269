package com.huawei.snap.chat.jcefseries.browser.local;

import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.jcefseries.browser.handler.DevToolsKeyboardHandler;
import com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefClient;

import org.cef.browser.CefMessageRouter;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地网页浏览器面板
 *
 * Loads a local page (see {@link URLConstants}) and joins it to the plug-in: the page's
 * {@code window.cefQuery({request: json})} calls reach {@link MessageRouterHandler}, which hands them to
 * {@link ChatMessageManager}; the manager answers through {@code window.postMessageForJava(json)}.
 * Only built when {@link JBCefApp#isSupported()} holds.
 */
public class CefLocalBrowserPanel implements Disposable {
    private static final Logger log = LoggerFactory.getLogger(CefLocalBrowserPanel.class);

    /**
     * Names of the page's query functions, as the page calls them.
     */
    public static final String JS_QUERY_FUNCTION = "cefQuery";

    public static final String JS_CANCEL_FUNCTION = "cefQueryCancel";

    private final JBCefClient jbCefClient;

    private final JBCefBrowser jbCefBrowser;

    private final CefMessageRouter messageRouter;

    /**
     * 本地网页浏览器面板
     *
     * @param project project
     * @param url the local page, e.g. {@link URLConstants#HOME_PAGE}
     */
    public CefLocalBrowserPanel(@NotNull Project project, @NotNull String url) {
        jbCefClient = JBCefApp.getInstance().createClient();
        messageRouter = CefMessageRouter.create(
            new CefMessageRouter.CefMessageRouterConfig(JS_QUERY_FUNCTION, JS_CANCEL_FUNCTION));
        messageRouter.addHandler(new MessageRouterHandler(project), true);
        jbCefClient.getCefClient().addMessageRouter(messageRouter);

        jbCefBrowser = JBCefBrowser.createBuilder()
            .setClient(jbCefClient)
            .setOffScreenRendering(RegistryUtils.isOsrEnabled())
            .setUrl(url)
            .createBrowser();
        jbCefClient.addRequestHandler(new LocalRequestHandler(url), jbCefBrowser.getCefBrowser());
        jbCefClient.addKeyboardHandler(new DevToolsKeyboardHandler(jbCefBrowser, true), jbCefBrowser.getCefBrowser());

        // The page follows the IDE theme: each theme change is pushed to it.
        ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(LafManagerListener.TOPIC,
            (LafManagerListener) source -> ChatMessageManager.getInstance(project).sendThemeChangedMessage());
        log.info("Local page {} created", url);
    }

    public JBCefBrowser getJbCefBrowser() {
        return jbCefBrowser;
    }

    @Override
    public void dispose() {
        jbCefClient.getCefClient().removeMessageRouter(messageRouter);
        messageRouter.dispose();
        Disposer.dispose(jbCefBrowser);
        Disposer.dispose(jbCefClient);
    }
}
