package com.huawei.utcore.go.plugin.ui;

import com.huawei.utcore.common.ui.LLMBasedUTGenerationDialog;
import com.intellij.psi.PsiElement;

/**
 * The Go unit-test dialog: the mock frameworks Go tests use.
 */
public class GoLLMBasedUTGenerationDialog extends LLMBasedUTGenerationDialog {
    private static final String[] GO_MOCK_FRAMEWORKS = {"gomock", "testify", "gomonkey"};

    public GoLLMBasedUTGenerationDialog(PsiElement psiElement) {
        super(psiElement.getProject(), GO_MOCK_FRAMEWORKS);
    }
}
