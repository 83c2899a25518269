package com.huawei.snap.chat.inline;

import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries of the inline chat page: handled by the project's ChatMessageManager like those of the chat
 * page, except that the manager keeps the chat page's browser for its own replies (the inline page
 * is answered through {@link InlineChatService#getPanel()}).
 */
public class InlineRouterHandlerAdapter extends CefMessageRouterHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(InlineRouterHandlerAdapter.class);

    private final Project project;

    public InlineRouterHandlerAdapter(Project project) {
        this.project = project;
    }

    @Override
    public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent,
        CefQueryCallback callback) {
        try {
            ChatMessageManager.getInstance(project).handleMessage(request);
            return true;
        } catch (RuntimeException e) {
            log.warn("Inline chat query failed: {}", e.getMessage());
            return true;
        } finally {
            // the page's onSuccess runs only after a reply
            callback.success("");
        }
    }
}
