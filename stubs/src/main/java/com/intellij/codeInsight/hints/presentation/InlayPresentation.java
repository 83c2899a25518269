// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.hints.presentation.InlayPresentation: a drawn piece of an inlay.
package com.intellij.codeInsight.hints.presentation;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

import com.intellij.openapi.editor.markup.TextAttributes;

public interface InlayPresentation {
    int getWidth();

    int getHeight();

    void paint(Graphics2D g, TextAttributes attributes);

    default void mouseClicked(MouseEvent event, Point translated) {
    }

    default void mouseMoved(MouseEvent event, Point translated) {
    }

    default void mouseExited() {
    }
}
