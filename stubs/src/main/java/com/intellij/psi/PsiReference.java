// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiReference: a reference from one element to another.
package com.intellij.psi;

public interface PsiReference {
    PsiElement getElement();
}
