/*
 * Sets the inline chat page's theme and background after the page finishes loading. The dark flag
 * comes from the editor's theme colour, and the work runs on the UI thread through the project's
 * inline chat service panel.
 */
package com.huawei.snap.chat.inline;

import com.huawei.codeelf.common.util.UiUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandlerAdapter;

/**
 * Once the inline chat page has loaded, gives it the editor's theme and background.
 */
public class InlineCefLoadHandlerAdapter extends CefLoadHandlerAdapter {
    private final Project project;

    public InlineCefLoadHandlerAdapter(Project project) {
        this.project = project;
    }

    @Override
    public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
        // Loads of sub-frames are ignored; a null frame is treated like the main frame.
        if (frame != null && !frame.isMain()) {
            return;
        }
        // invokeLater runs the panel updates on the event dispatch thread rather than the thread
        // that delivered the load callback.
        ApplicationManager.getApplication().invokeLater(() -> {
            InlineChatHTMLPanel panel = InlineChatService.getInstance(project).getPanel();
            panel.setDark("dark".equals(UiUtils.getEditorThemeColor()));
            panel.updateBackgroundColor();
        });
    }
}
