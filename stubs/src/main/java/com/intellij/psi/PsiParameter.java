// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiParameter: a Java parameter.
package com.intellij.psi;

public interface PsiParameter extends PsiNamedElement {
    PsiType getType();
}
