// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiParameterList: a Java parameter list.
package com.intellij.psi;

public interface PsiParameterList extends PsiElement {
    PsiParameter[] getParameters();
}
