/*
 * Gives TypeScript methods and classes a gutter menu marker. getLineMarkerInfo checks the element
 * with isValidTSElement and passes it to the inherited createGutterMenu only when that check
 * succeeds; otherwise it returns null, so no marker appears.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.TSLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class TSGutterMenuProvider extends GutterMenuProvider {

    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidTSElement(element)) {
            return createGutterMenu(element);
        } else {
            return null;
        }
    }

    private boolean isValidTSElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // Every condition must hold: the file type name equals TypeScript (case ignored), the IDE
        // is a WebStorm build, notShowGutterSettings and isDiffView both return false, and the
        // element is a TS method or class.
        return "TypeScript".equalsIgnoreCase(language)
                && PluginInfoUtils.isWebstormVersion()
                && !notShowGutterSettings(element)
                && !isDiffView(element)
                && (TSLanguageSupport.isTsMethod(element) || TSLanguageSupport.isTsClass(element));
    }
}
