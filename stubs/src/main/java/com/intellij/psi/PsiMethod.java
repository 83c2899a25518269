// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiMethod: a Java method.
package com.intellij.psi;

import com.intellij.pom.PomNamedTarget;

public interface PsiMethod extends PsiNamedElement, PomNamedTarget {
    PsiCodeBlock getBody();

    PsiModifierList getModifierList();

    PsiParameterList getParameterList();

    @Override
    String getName();

    /** The class declaring this method: the nearest enclosing class element. */
    default PsiClass getContainingClass() {
        return com.intellij.psi.util.PsiTreeUtil.getParentOfType(this, PsiClass.class);
    }
}
