/*
 * A checkbox tree node for a language, whose label is also kept as its title. The LanguageInfo
 * constructor copies the language's open state into the check mark and its enabled flag into
 * whether the node can be toggled.
 */
package com.huawei.snap.code.ui.settings.tree;

import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.intellij.ui.CheckedTreeNode;

/**
 * 语言开关树的节点：标题为语言名，勾选即打开；不可修改的语言置灰（not enabled）
 */
public class LanguageCheckNode extends CheckedTreeNode {
    private final String title;

    public LanguageCheckNode(String title, boolean checked) {
        super(title);
        this.title = title;
        setChecked(checked);
    }

    public LanguageCheckNode(LanguageInfo language) {
        this(language.getLanguage(), language.isOpen());
        setEnabled(language.isEnabled());
    }

    public String getTitle() {
        return title;
    }
}
