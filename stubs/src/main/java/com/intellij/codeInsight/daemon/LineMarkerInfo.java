// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.LineMarkerInfo: a gutter icon of an element.
package com.intellij.codeInsight.daemon;

import java.util.function.Supplier;
import javax.swing.Icon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

public class LineMarkerInfo<T extends PsiElement> {
    private final T element;
    private final GutterIconNavigationHandler<T> navigationHandler;

    /**
     * Only the element and navigation handler are kept; the range, icon, tooltip provider,
     * alignment and accessible name are dropped, unlike the platform class.
     */
    public LineMarkerInfo(T element, TextRange range, Icon icon, Function<? super T, String> tooltipProvider,
        GutterIconNavigationHandler<T> navigationHandler, GutterIconRenderer.Alignment alignment,
        Supplier<String> accessibleNameProvider) {
        this.element = element;
        this.navigationHandler = navigationHandler;
    }

    public T getElement() {
        return element;
    }

    public GutterIconNavigationHandler<T> getNavigationHandler() {
        return navigationHandler;
    }
}
