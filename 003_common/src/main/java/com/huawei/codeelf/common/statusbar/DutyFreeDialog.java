/*
 * A modal DialogWrapper: the constructor sets the title and OK label before init() builds the
 * window, createCenterPanel supplies a read-only wrapped text, and the OK and cancel overrides
 * store the user's answer in LoginService before DialogWrapper closes.
 */
package com.huawei.codeelf.common.statusbar;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.Nullable;

/**
 * Disclaimer of the plug-in. Agreeing records it (LoginService service statement), so questions
 * can be sent; closing the dialog otherwise records that it was not agreed.
 */
public class DutyFreeDialog extends DialogWrapper {
    public DutyFreeDialog() {
        // No project is passed, so the dialog belongs to no project window.
        super(null);
        setTitle(I18nBundle.message("duty.free.title"));
        setOKButtonText(I18nBundle.message("notification.agree.action.text.disclaimer"));
        // init() must come after setting the title and button text, since DialogWrapper builds its
        // panels here through createCenterPanel.
        init();
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        JTextArea text = new JTextArea(I18nBundle.message("duty.free.content", PluginInfoUtils.getPluginName()));
        text.setEditable(false);
        // Word wrap keeps the text within the fixed 480x200 panel width.
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(480, 200));
        panel.add(text, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void doOKAction() {
        // The answer is stored before super closes the dialog.
        LoginService.getInstance().setServiceStatement(true);
        super.doOKAction();
    }

    @Override
    public void doCancelAction() {
        LoginService.getInstance().setServiceStatement(false);
        super.doCancelAction();
    }
}
