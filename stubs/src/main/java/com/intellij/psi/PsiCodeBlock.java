// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiCodeBlock: a Java code block.
package com.intellij.psi;

public interface PsiCodeBlock extends PsiElement {
    PsiJavaToken getRBrace();
}
