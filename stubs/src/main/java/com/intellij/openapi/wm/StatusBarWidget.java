// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.StatusBarWidget: a widget in the status bar.
package com.intellij.openapi.wm;

import java.awt.event.MouseEvent;
import javax.swing.Icon;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

public interface StatusBarWidget extends Disposable {
    String ID();

    default WidgetPresentation getPresentation() {
        return null;
    }

    default void install(StatusBar statusBar) {
    }

    @Override
    default void dispose() {
    }

    /** How a widget shows itself. */
    interface WidgetPresentation {
        default String getTooltipText() {
            return null;
        }

        default Consumer<MouseEvent> getClickConsumer() {
            return null;
        }
    }

    /** A widget shown as an icon. */
    interface IconPresentation extends WidgetPresentation {
        Icon getIcon();
    }
}
