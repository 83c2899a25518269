/*
 * Gives Kotlin methods and classes the shared gutter menu under the same IDEA check that the Java
 * provider uses. Every other element gets null.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.KotlinLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class KotlinGutterMenuProvider extends GutterMenuProvider {
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidKotlinElement(element)) {
            return createGutterMenu(element);
        }

        return null;
    }

    private boolean isValidKotlinElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // The file type name is compared case-insensitively. The method or class test runs only
        // once the IDE, settings and diff-view checks pass.
        return "kotlin".equalsIgnoreCase(language)
                && PluginInfoUtils.isIDEAVersion()
                && !notShowGutterSettings(element)
                && !isDiffView(element)
                && (KotlinLanguageSupport.isKotlinMethod(element) || KotlinLanguageSupport.isKotlinClass(element));
    }
}
