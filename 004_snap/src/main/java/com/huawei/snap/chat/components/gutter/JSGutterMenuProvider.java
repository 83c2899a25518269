/*
 * Gives JavaScript methods and classes the shared gutter menu when PluginInfoUtils reports
 * WebStorm and the settings allow it. Every other element gets null.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.JSLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JSGutterMenuProvider extends GutterMenuProvider {
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidJSElement(element)) {
            return createGutterMenu(element);
        }

        return null;
    }

    private boolean isValidJSElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // The file type name is compared case-insensitively. The checks short-circuit, so the
        // method or class test runs last.
        return "JavaScript".equalsIgnoreCase(language)
                && PluginInfoUtils.isWebstormVersion()
                && !notShowGutterSettings(element)
                && !isDiffView(element)
                && (JSLanguageSupport.isJsMethod(element) || JSLanguageSupport.isJsClass(element));
    }
}
