package com.huawei.codeelf.common.settings;

/**
 * Plug-in interface language choices. The index of each option is what
 * CodeElfPersistentState.langSwitchFlag stores: 0 follows the IDE, 1 Chinese, 2 English.
 */
public enum ChooseLangOptions {
    Auto("Auto"),
    Chinese("中文"),
    English("English");

    private final String text;

    ChooseLangOptions(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
