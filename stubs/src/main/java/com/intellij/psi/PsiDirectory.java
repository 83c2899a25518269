// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiDirectory: a folder element.
package com.intellij.psi;

public interface PsiDirectory extends PsiFileSystemItem {
}
