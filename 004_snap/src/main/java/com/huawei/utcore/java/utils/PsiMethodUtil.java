package com.huawei.utcore.java.utils;

import com.intellij.psi.PsiMethod;

/**
 * Method checks of Java test files.
 */
public final class PsiMethodUtil {
    private PsiMethodUtil() {
    }

    /**
     * A test method: annotated @Test, @ParameterizedTest or @RepeatedTest.
     */
    public static boolean isTest(PsiMethod psiMethod) {
        return psiMethod != null && JavaCodeParts.isTestMember(psiMethod.getText());
    }
}
