/*
 * Gives PHP methods and classes the shared gutter menu in PhpStorm, and null otherwise. Unlike
 * most of the providers, it recognizes those declarations itself, by comparing the text of PSI
 * element type names for the element and its parent.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpGutterMenuProvider extends GutterMenuProvider {
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidPhpElement(element)) {
            return createGutterMenu(element);
        }

        return null;
    }

    private boolean isPhpMethod(PsiElement psiElement) {
        // An element qualifies only if its type prints as "function" and its parent's type prints
        // as "CLASS_METHOD", ignoring case. Functions outside a class method node are therefore
        // skipped.
        return psiElement.getNode().getElementType()
                .toString().equalsIgnoreCase("function")
                && psiElement.getParent().getNode().getElementType()
                .toString().equalsIgnoreCase("CLASS_METHOD");
    }

    private boolean isPhpClass(PsiElement psiElement) {
        // The same pattern is used for classes: the element type must be "class" and the parent's
        // type "CLASS", compared without regard to case.
        return psiElement.getNode().getElementType().toString()
                .equalsIgnoreCase("class")
                && psiElement.getParent().getNode().getElementType()
                .toString().equalsIgnoreCase("CLASS");
    }

    private boolean isValidPhpElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // The language check comes first and the structural checks last, so type names are read
        // only for PHP files in PhpStorm.
        return "PHP".equalsIgnoreCase(language)
                && PluginInfoUtils.isPhpStormVersion()
                && !notShowGutterSettings(element)
                && !isDiffView(element)
                && (isPhpMethod(element) || isPhpClass(element));
    }
}
