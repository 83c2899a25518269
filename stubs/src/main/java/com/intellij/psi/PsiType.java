// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiType: a Java type.
package com.intellij.psi;

public interface PsiType {
    String getPresentableText();
}
