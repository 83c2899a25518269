// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.navigation.NavigationUtil: opens the file of an element.
package com.intellij.codeInsight.navigation;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.psi.PsiElement;

public final class NavigationUtil {
    private NavigationUtil() {
    }

    /**
     * searchForOpen is ignored here, unlike the platform, and nothing happens when the element has
     * no file.
     */
    public static void openFileWithPsiElement(PsiElement element, boolean searchForOpen, boolean requestFocus) {
        if (element.getContainingFile() != null && element.getContainingFile().getVirtualFile() != null) {
            new OpenFileDescriptor(element.getProject(), element.getContainingFile().getVirtualFile(), element.getTextOffset())
                .navigate(requestFocus);
        }
    }
}
