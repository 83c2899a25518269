// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.GutterIconNavigationHandler: handles a click on a gutter icon.
package com.intellij.codeInsight.daemon;

import java.awt.event.MouseEvent;

import com.intellij.psi.PsiElement;

public interface GutterIconNavigationHandler<T extends PsiElement> {
    void navigate(MouseEvent e, T element);
}
