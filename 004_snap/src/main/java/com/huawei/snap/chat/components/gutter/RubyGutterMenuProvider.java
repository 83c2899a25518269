/*
 * Gives Ruby methods and classes the shared gutter menu in RubyMine, and null otherwise. It
 * recognizes declarations itself, by matching the text of element type names for the element and
 * its parent.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class RubyGutterMenuProvider extends GutterMenuProvider {
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidRubyElement(element)) {
            return createGutterMenu(element);
        }

        return null;
    }

    private boolean isRubyMethod(PsiElement psiElement) {
        // A method matches when the element's type prints as "def" and its parent's type as
        // "Ruby:METHOD", both compared ignoring case.
        return psiElement.getNode().getElementType().toString()
                .equalsIgnoreCase("def")
                && psiElement.getParent().getNode().getElementType().toString()
                .equalsIgnoreCase("Ruby:METHOD");
    }

    private boolean isRubyClass(PsiElement psiElement) {
        // A class matches when the element's type prints as "class" and its parent's type as
        // "Ruby:CLASS", both compared ignoring case.
        return psiElement.getNode().getElementType().toString()
                .equalsIgnoreCase("class")
                && psiElement.getParent().getNode().getElementType().toString()
                .equalsIgnoreCase("Ruby:CLASS");
    }

    private boolean isValidRubyElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // The file type name "ruby" is compared ignoring case. The structural checks run last,
        // only after the IDE, settings and diff-view checks pass.
        return "ruby".equalsIgnoreCase(language)
                && PluginInfoUtils.isRubyMineVersion()
                && !notShowGutterSettings(element)
                && !isDiffView(element)
                && (isRubyMethod(element) || isRubyClass(element));
    }
}
