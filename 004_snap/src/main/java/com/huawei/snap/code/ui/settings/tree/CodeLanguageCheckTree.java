/*
 * Supplies the code-completion language panel as one lazily created shared instance, giving the
 * base tree the property key its choices are stored under and the part of the remote policy bundle
 * that lists code-completion languages.
 */
package com.huawei.snap.code.ui.settings.tree;

import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 代码补齐语言设置
 */
public class CodeLanguageCheckTree extends LanguageCheckTree {

    private static volatile CodeLanguageCheckTree INSTANCE;

    /**
     * Double-checked locking: the volatile field lets the unlocked read see a fully built
     * instance, and the second check stops two threads both building the tree.
     */
    public static CodeLanguageCheckTree getInstance() {
        if (INSTANCE == null) {
            synchronized (CodeLanguageCheckTree.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CodeLanguageCheckTree();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 标识支持的代码补齐语言 KEY
     */
    @Override
    public String getStoreKey() {
        return "com.huawei.code.spirit.ui.settings.panel.LanguageConfigurationPanel.enabledLanguageInfo";
    }

    /**
     * 获取远端配置的代码补齐语言
     */
    @Override
    public List<LanguageInfo> getRemoteSettings(@NotNull PolicyBundleResponse policyBundleResponse) {
        return policyBundleResponse.getCodeCompletionLanguage();
    }
}
