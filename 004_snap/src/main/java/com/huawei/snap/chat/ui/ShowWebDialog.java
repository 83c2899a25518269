/*
 * Opens a dialog for a page address given either as plain text or as a JSON object with url and
 * title. The constructor parses the address and sets the title before init(). DialogWrapper's
 * init() builds the center panel, which reads url. The panel holds a JCEF browser when the
 * platform supports one, or a label showing the address otherwise. Disposing the dialog also
 * disposes the browser.
 */
package com.huawei.snap.chat.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog that shows a web page the chat page asks for ({@code jumpToWebDialog}); without an embedded browser it
 * shows the page address instead.
 */
public class ShowWebDialog extends DialogWrapper {
    private final Project currentProject;

    private final String url;

    private final String type;

    private JBCefBrowser cefBrowser;

    /**
     * show web dialog
     *
     * @param project project
     * @param urlValue the page address, as text or as {"url": ..., "title": ...}
     * @param type the page command that opened it
     */
    public ShowWebDialog(Project project, String urlValue, String type) {
        super(project);
        this.currentProject = project;
        this.type = type;
        // A JSON title that is blank or missing keeps this single-space title.
        String title = " ";
        String pageUrl = StringUtils.defaultString(urlValue).trim();
        // Only text starting with "{" is parsed as JSON; a missing url gives "". Plain text is
        // used as the address after trimming.
        if (pageUrl.startsWith("{")) {
            JSONObject value = JSON.parseObject(pageUrl);
            pageUrl = StringUtils.defaultString(value.getString("url"));
            title = StringUtils.defaultIfBlank(value.getString("title"), title);
        }
        this.url = pageUrl;
        setTitle(title);
        // Comes last because init() builds the center panel, which reads url.
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // The panel asks for 900 by 600 pixels.
        panel.setPreferredSize(new Dimension(900, 600));
        if (JBCefApp.isSupported()) {
            // Off-screen rendering follows the registry setting.
            cefBrowser = JBCefBrowser.createBuilder()
                .setOffScreenRendering(RegistryUtils.isOsrEnabled())
                .setUrl(url)
                .createBrowser();
            panel.add(cefBrowser.getComponent(), BorderLayout.CENTER);
        } else {
            // Without JCEF the address is shown as text in a label.
            panel.add(new JLabel(url), BorderLayout.CENTER);
        }
        return panel;
    }

    @Override
    protected void dispose() {
        // The browser exists only when JCEF was supported.
        if (cefBrowser != null) {
            cefBrowser.dispose();
        }
        super.dispose();
    }

    public Project getCurrentProject() {
        return currentProject;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
