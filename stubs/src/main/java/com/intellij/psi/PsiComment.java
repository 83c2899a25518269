// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiComment: a comment in a file.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
