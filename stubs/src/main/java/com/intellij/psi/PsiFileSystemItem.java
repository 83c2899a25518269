// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiFileSystemItem: a file or folder element.
package com.intellij.psi;

public interface PsiFileSystemItem extends PsiNamedElement {
}
