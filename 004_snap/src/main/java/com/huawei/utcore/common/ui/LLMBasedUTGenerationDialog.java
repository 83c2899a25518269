/*
 * Dialog that offers the given mock framework names in a combo box: showAndGet shows it and
 * reports whether the user confirmed, and getMockFramework then reads the choice.
 */
package com.huawei.utcore.common.ui;

import com.huawei.utcore.common.utils.I18nUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks the user, before a model-based generation, which mock framework the tests use.
 */
public class LLMBasedUTGenerationDialog extends DialogWrapper {
    private final JComboBox<String> mockFrameworkBox;

    public LLMBasedUTGenerationDialog(Project project, String[] mockFrameworks) {
        super(project);
        mockFrameworkBox = new JComboBox<>(mockFrameworks);
        setTitle(I18nUtil.message("ut.dialog.title"));
        // init must run after the combo box exists, because it builds the content through
        // createCenterPanel, which adds the box.
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.add(new JLabel(I18nUtil.message("ut.dialog.mock.framework")), BorderLayout.WEST);
        panel.add(mockFrameworkBox, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Shows the dialog and waits; true when the user confirmed it.
     */
    public boolean showAndGet() {
        show();
        // Exit code 0 is DialogWrapper's OK code, and cancelling or closing gives another code.
        return getExitCode() == 0;
    }

    public String getMockFramework() {
        // String.valueOf turns an empty selection into the text "null" rather than null.
        return String.valueOf(mockFrameworkBox.getSelectedItem());
    }
}
