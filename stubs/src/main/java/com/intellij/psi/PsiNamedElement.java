// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiNamedElement: an element with a name.
package com.intellij.psi;

public interface PsiNamedElement extends PsiElement {
    String getName();
}
