// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiMethod: a Java method.
package com.intellij.psi;

import com.intellij.pom.PomNamedTarget;

public interface PsiMethod extends PsiNamedElement, PomNamedTarget {
    PsiCodeBlock getBody();

    PsiModifierList getModifierList();

    PsiParameterList getParameterList();

    @Override
    String getName();
}
