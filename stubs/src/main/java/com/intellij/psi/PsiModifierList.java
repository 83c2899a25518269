// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiModifierList: the modifiers of a Java declaration.
package com.intellij.psi;

public interface PsiModifierList extends PsiElement {
}
