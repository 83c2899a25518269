// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiJavaToken: a Java token.
package com.intellij.psi;

public interface PsiJavaToken extends PsiElement {
}
