/*
 * Gives Python functions and classes the shared gutter menu when PluginInfoUtils reports PyCharm
 * and the settings allow it. Every other element gets null.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.PythonLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class PyGutterMenuProvider extends GutterMenuProvider {
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidPythonElement(element)) {
            return createGutterMenu(element);
        }

        return null;
    }

    public static boolean isValidPythonElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // The file type name is compared case-insensitively. The checks short-circuit, so the
        // method or class test runs last.
        return "Python".equalsIgnoreCase(language)
                && PluginInfoUtils.isPyCharmVersion()
                && !notShowGutterSettings(element)
                && !isDiffView(element)
                && (PythonLanguageSupport.isPythonMethod(element) || PythonLanguageSupport.isPythonClass(element));
    }
}
