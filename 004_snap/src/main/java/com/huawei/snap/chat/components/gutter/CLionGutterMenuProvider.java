/*
 * Decides whether a PSI element in a C++ or Objective-C file gets the shared gutter menu icon, and
 * builds it through the base class when it does. Any other element gets null, which means no
 * marker.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class CLionGutterMenuProvider extends GutterMenuProvider {
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidCLionElement(element)) {
            return createGutterMenu(element);
        }

        return null;
    }

    public static boolean isValidCLionElement(PsiElement element) {
        String language = element.getLanguage().getID();
        // Uses the element's language ID rather than the file type name that the other providers
        // read. The checks short-circuit from left to right, so the per-method test runs only
        // after the IDE, settings and diff-view checks pass.
        return ("C++".equalsIgnoreCase(language)
                || "ObjectiveC".equalsIgnoreCase(language))
                && PluginInfoUtils.isCLionVersion()
                && !notShowGutterSettings(element)
                && !isDiffView(element)
                && CppLanguageSupport.isCppMethodInGutter(element);
    }
}
