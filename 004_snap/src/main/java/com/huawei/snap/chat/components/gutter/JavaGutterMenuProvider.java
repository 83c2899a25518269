/*
 * Gives Java methods and classes the shared gutter menu when PluginInfoUtils reports IDEA and the
 * settings allow it. Every other element gets null.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.JavaLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JavaGutterMenuProvider extends GutterMenuProvider {
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidJavaElement(element)) {
            return createGutterMenu(element);
        }

        return null;
    }

    private boolean isValidJavaElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // The file type name is compared case-insensitively, so "Java" matches too. The checks
        // short-circuit, so the method or class test runs last.
        return "JAVA".equalsIgnoreCase(language)
                && PluginInfoUtils.isIDEAVersion()
                && !notShowGutterSettings(element)
                && !isDiffView(element)
                && (JavaLanguageSupport.isJavaMethod(element) || JavaLanguageSupport.isJavaClass(element));
    }
}
