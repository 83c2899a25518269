/*
 * Supplies the unit-test-generation language panel as one lazily created shared instance, giving
 * the base tree its own property key, so its choices are stored apart from code completion's, and
 * the policy-bundle list of unit-test languages.
 */
package com.huawei.snap.code.ui.settings.tree;

import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 单元测试生成语言配置
 */
public class UTLanguageCheckTree extends LanguageCheckTree {

    private static volatile UTLanguageCheckTree INSTANCE;

    /**
     * Double-checked locking on the volatile field, so concurrent first calls still build only one
     * tree.
     */
    public static UTLanguageCheckTree getInstance() {
        if (INSTANCE == null) {
            synchronized (UTLanguageCheckTree.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UTLanguageCheckTree();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 标识支持的单测语言 KEY
     */
    @Override
    public String getStoreKey() {
        return "com.huawei.snap.ut.enabledLanguageInfo";
    }

    /**
     * 获取远端配置的单元测试生成的语言
     */
    @Override
    public List<LanguageInfo> getRemoteSettings(@NotNull PolicyBundleResponse policyBundleResponse) {
        return policyBundleResponse.getUtGenerationLanguage();
    }
}
