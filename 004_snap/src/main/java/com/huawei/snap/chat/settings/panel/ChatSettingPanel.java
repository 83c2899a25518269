/*
 * Builds a one-option chat form whose checkbox state is stored in application-level properties
 * under RAG. The constructor seeds a default when nothing is stored and then shows the checkbox.
 * isModified, apply and reset compare, write and reread that same stored value.
 */
package com.huawei.snap.chat.settings.panel;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ui.JBColor;
import com.intellij.ui.TitledSeparator;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;

import java.awt.FlowLayout;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * chat setting panel
 *
 */
public class ChatSettingPanel {
    /**
     * Properties key whose stored text is shared by the constructor, isModified, apply and reset.
     */
    public static final String RAG = "com.huawei.code.spirit.ui.settings.SettingsPanel.rag.default";
    /**
     * Root panel of this instance.
     */
    private JPanel rootPanel;
    /**
     * Checkbox owned by this instance's form.
     */
    private final JCheckBox chatRagCheckBox;

    {
        // Instance initializers run before the constructor body, so the checkbox exists when
        // initRagSwitch selects it.
        chatRagCheckBox = new JCheckBox(I18nBundle.message("chat.rag.trigger"));
    }

    public ChatSettingPanel() {
        FormBuilder formBuilder = FormBuilder.createFormBuilder();

        initRagSwitch(formBuilder);
        formBuilder.addComponentFillVertically(new JPanel(), 0);
        rootPanel = formBuilder.getPanel();
    }

    private void initRagSwitch(FormBuilder formBuilder) {
        String rag = PropertiesComponent.getInstance().getValue(RAG);
        // A missing or empty value is replaced by the disable value before the checkbox reads it,
        // so the first opening shows it unchecked.
        if (StringUtils.isEmpty(rag)) {
            PropertiesComponent.getInstance().setValue(RAG, CommonSwitchEnum.disable.value);
        }
        JLabel ragLabel = new JLabel(I18nBundle.message("chat.rag.trigger.description"));
        ragLabel.setForeground(JBColor.GRAY);
        // Indents the grey hint 35 pixels from the left.
        ragLabel.setBorder(JBUI.Borders.emptyLeft(35));
        chatRagCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(RAG)));
        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("chat.enablePromptLabel")), 5)
                .addComponent(wrapWithPanel(10, chatRagCheckBox))
                .addComponent(ragLabel);


    }

    public JComponent getRootPanel() {
        return rootPanel;
    }

    public boolean isModified() {
        // Compares the checkbox, as the text "true" or "false", with the stored text; any other
        // stored text counts as a change.
        return !StringUtils.equals(String.valueOf(chatRagCheckBox.isSelected()),
                PropertiesComponent.getInstance().getValue(RAG));
    }

    public void apply() {
        PropertiesComponent.getInstance().setValue(RAG, String.valueOf(chatRagCheckBox.isSelected()));
    }

    public void reset() {
        chatRagCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(RAG)));
    }

    /**
     * Returns a left-aligned row whose left padding is the given pixel count (10 for the checkbox)
     * and which holds the components in argument order.
     */
    private JPanel wrapWithPanel(int left, JComponent... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createEmptyBorder(0, left, 0, 0));
        Stream.of(components).forEach(panel::add);
        return panel;
    }
}
