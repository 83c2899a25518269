// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor: gives gutter icons for elements.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

public abstract class LineMarkerProviderDescriptor {
    public abstract LineMarkerInfo<?> getLineMarkerInfo(PsiElement element);

    public String getName() {
        return null;
    }
}
