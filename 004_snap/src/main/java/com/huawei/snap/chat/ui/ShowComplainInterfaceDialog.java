/*
 * Shows a non-modal dialog that hosts an embedded browser page for submitting a complaint. init
 * builds the page address from a configured base URL plus "next" and theme query parameters. It
 * then creates the browser through ComplainInterfaceCefBrowserPanel with the project and the
 * content passed to the constructor, and puts the browser component in the dialog's content panel.
 * The OK and Cancel buttons are hidden, so the dialog offers no default buttons of its own.
 */
package com.huawei.snap.chat.ui;

import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.jcefseries.browser.ComplainInterfaceCefBrowserPanel;
import com.huawei.snap.chat.util.AICodeConfig;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.jcef.JBCefBrowser;

import java.net.URISyntaxException;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowComplainInterfaceDialog extends DialogWrapper {

    private static final Logger log = LoggerFactory.getLogger(ShowComplainInterfaceDialog.class);
    private final Project currentProject;
    private JPanel urlPanel;
    private JBCefBrowser cefBrowser = null;
    private final String content;

    /**
     * show complainInterface dialog
     */
    public ShowComplainInterfaceDialog(Project project, String content) {
        super(project);
        this.currentProject = project;
        this.content = content;
        // content must be assigned before init, because init passes it to the browser factory.
        init();
    }

    /**
     * Create the dialog's associated component.
     */
    @Override
    protected final void init() {
        // super.init() runs first so getContentPanel and getButton have the dialog's panel and
        // buttons to work with; requireNonNull throws if either button is missing.
        super.init();
        urlPanel = new JPanel();
        getContentPanel().add(urlPanel);
        // Hide default button
        ((JButton) Objects.requireNonNull(super.getButton(super.myOKAction))).setVisible(false);
        ((JButton) Objects.requireNonNull(super.getButton(super.myCancelAction))).setVisible(false);
        this.setModal(false);
        this.setTitle(" ");

        // cefBrowser is still null on the first call from the constructor, so this only closes a
        // browser when init runs again.
        if (cefBrowser != null) {
            cefBrowser.getCefBrowser().close(true);
        }

        // If building the URL throws, the error is logged and complainUrl stays null, but the
        // browser is still created with it.
        String complainUrl = null;

        try {
            complainUrl = new URIBuilder(AICodeConfig.get("complain.inteface.platform.url"))
                .addParameter("next", "1")
                .addParameter("theme", UiUtils.getThemeColor())
                .build().toString();
        } catch (URISyntaxException e) {
            log.error("Init complain url fail:", e);
        }

        cefBrowser = ComplainInterfaceCefBrowserPanel.getInstance()
            .createCefBrowser(currentProject, complainUrl, content);
        urlPanel.add(cefBrowser.getComponent());
    }

    /**
     * Create center panel
     */
    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // urlPanel is assigned in init after super.init() has run, and it is attached through
        // getContentPanel instead.
        return urlPanel;
    }

    public Project getCurrentProject() {
        return currentProject;
    }

    public JBCefBrowser getCefBrowser() {
        return cefBrowser;
    }
}
