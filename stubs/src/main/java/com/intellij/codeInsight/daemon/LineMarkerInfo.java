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
    private final TextRange range;
    private final Icon icon;
    private final Function<? super T, String> tooltipProvider;
    private final GutterIconNavigationHandler<T> navigationHandler;
    private final GutterIconRenderer.Alignment alignment;
    private final Supplier<String> accessibleNameProvider;

    public LineMarkerInfo(T element, TextRange range, Icon icon, Function<? super T, String> tooltipProvider,
        GutterIconNavigationHandler<T> navigationHandler, GutterIconRenderer.Alignment alignment,
        Supplier<String> accessibleNameProvider) {
        this.element = element;
        this.range = range;
        this.icon = icon;
        this.tooltipProvider = tooltipProvider;
        this.navigationHandler = navigationHandler;
        this.alignment = alignment;
        this.accessibleNameProvider = accessibleNameProvider;
    }

    public T getElement() {
        return element;
    }

    public TextRange getRange() {
        return range;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getLineMarkerTooltip() {
        return tooltipProvider == null ? null : tooltipProvider.fun(element);
    }

    public GutterIconNavigationHandler<T> getNavigationHandler() {
        return navigationHandler;
    }
}
