// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiNameIdentifierOwner: a named element that knows its name's leaf.
package com.intellij.psi;

public interface PsiNameIdentifierOwner extends PsiNamedElement {
    PsiElement getNameIdentifier();
}
