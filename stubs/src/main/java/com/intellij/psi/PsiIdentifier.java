// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiIdentifier: a name token.
package com.intellij.psi;

public interface PsiIdentifier extends PsiElement {
}
