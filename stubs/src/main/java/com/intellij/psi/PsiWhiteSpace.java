// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiWhiteSpace: white space in a file.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
