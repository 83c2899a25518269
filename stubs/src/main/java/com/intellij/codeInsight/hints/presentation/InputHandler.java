// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.hints.presentation.InputHandler: handles mouse events on an inlay.
package com.intellij.codeInsight.hints.presentation;

import java.awt.Point;
import java.awt.event.MouseEvent;

public interface InputHandler {
    default void mouseClicked(MouseEvent event, Point translated) {
    }

    default void mouseMoved(MouseEvent event, Point translated) {
    }

    default void mouseExited() {
    }
}
