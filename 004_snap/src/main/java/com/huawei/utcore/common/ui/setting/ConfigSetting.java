package com.huawei.utcore.common.ui.setting;

import com.huawei.utcore.common.utils.I18nUtil;
import com.intellij.util.ui.FormBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The unit-test settings form: one check box per visible option, read from and written to
 * UTBotSettingsState ("enabled" when ticked, "disabled" otherwise). An option the user never set
 * shows its default value when one is given.
 */
public class ConfigSetting {
    private final Map<String, JCheckBox> checkBoxes = new LinkedHashMap<>();

    private final Map<String, String> defaultValues;

    private final JPanel rootPanel;

    /**
     * @param visibleConfig the options to show, by settings key (only keys mapped to true)
     * @param extraComponents adds further rows below the options; may be null
     * @param defaultValues values of options the user has not set yet
     */
    public ConfigSetting(Map<String, Boolean> visibleConfig, Consumer<FormBuilder> extraComponents,
            Map<String, String> defaultValues) {
        this.defaultValues = defaultValues == null ? new LinkedHashMap<>() : defaultValues;
        FormBuilder formBuilder = FormBuilder.createFormBuilder();
        new TreeMap<>(visibleConfig).forEach((key, visible) -> {
            if (Boolean.TRUE.equals(visible)) {
                JCheckBox checkBox = new JCheckBox(I18nUtil.message(key));
                checkBoxes.put(key, checkBox);
                formBuilder.addComponent(checkBox);
            }
        });
        if (extraComponents != null) {
            extraComponents.accept(formBuilder);
        }
        rootPanel = formBuilder.getPanel();
        this.defaultValues.forEach((key, value) -> {
            UTBotSettingsState state = UTBotSettingsState.getInstance();
            if (!state.values.containsKey(key)) {
                state.setValue(key, value);
            }
        });
        reset();
    }

    public String getDisplayName() {
        return I18nUtil.message("ut.setting.display.name");
    }

    public JComponent getRootPanel() {
        return rootPanel;
    }

    public boolean isModified() {
        UTBotSettingsState state = UTBotSettingsState.getInstance();
        return checkBoxes.entrySet().stream()
                .anyMatch(entry -> entry.getValue().isSelected() != "enabled".equals(state.getValue(entry.getKey())));
    }

    public void apply() {
        UTBotSettingsState state = UTBotSettingsState.getInstance();
        checkBoxes.forEach((key, checkBox) -> state.setValue(key, checkBox.isSelected() ? "enabled" : "disabled"));
    }

    public void reset() {
        UTBotSettingsState state = UTBotSettingsState.getInstance();
        checkBoxes.forEach((key, checkBox) -> checkBox.setSelected("enabled".equals(state.getValue(key))));
    }
}
