/*
 * Returns the shared gutter menu marker for Go elements that pass every check in isValidGoElement,
 * and null for any other element.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.GoLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class GoGutterMenuProvider extends GutterMenuProvider {
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidGoElement(element)) {
            return createGutterMenu(element);
        }

        return null;
    }

    public static boolean isValidGoElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // Compares the containing file's type name case-insensitively, so "Go" also matches. The
        // method check comes last and runs only when the earlier checks have passed.
        return "go".equalsIgnoreCase(language)
                && PluginInfoUtils.isGoVersion()
                && !notShowGutterSettings(element)
                && !isDiffView(element)
                && GoLanguageSupport.isGoMethodGutter(element);
    }
}
