/*
 * Static helpers for running work on the IDE's event dispatch thread or on a pooled background
 * thread, and for reporting "light" or "dark" either for the UI look-and-feel or for the editor
 * colour scheme.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.ui.ColorUtil;
import com.intellij.util.ui.UIUtil;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ui utils.
 */
public class UiUtils {
    private static final Logger log = LoggerFactory.getLogger(UiUtils.class);

    private UiUtils() {
        // private constructor
    }

    /**
     * invoke on Edt
     * @param runnable runnable
     */
    public static void invokeOnEdt(@NotNull Runnable runnable) {
        // When already on the EDT the runnable runs right away, before this method returns.
        // Otherwise it is queued with invokeLater and may still be pending when the method
        // returns.
        Application application = ApplicationManager.getApplication();
        if (application.isDispatchThread()) {
            runnable.run();
        } else {
            application.invokeLater(runnable);
        }
    }

    /**
     * run in pooled thread
     * @param runnable runnable
     */
    public static void runPooledThread(Runnable runnable) {
        // Returns at once without waiting. Exceptions thrown by the runnable are logged instead of
        // propagated, while Errors are not caught here.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                log.error("runPooledThread has an error", e);
            }
        });
    }

    /**
     *  get theme color "light" or "dark"
     */
    public static String getThemeColor() {
        // Based on the look-and-feel, whereas getEditorThemeColor checks the editor scheme's
        // background. The two can differ, for example with a light UI and a dark editor scheme.
        if (UIUtil.isUnderDarcula()) {
            return "dark";
        } else {
            return "light";
        }
    }

    /**
     *  get editor theme color "light" or "dark"
     */
    public static String getEditorThemeColor() {
        EditorColorsManager editorColorsManager = EditorColorsManager.getInstance();
        EditorColorsScheme globalScheme = editorColorsManager.getGlobalScheme();
        // Classifies the global scheme's default background colour with ColorUtil.isDark.
        if (ColorUtil.isDark(globalScheme.getDefaultBackground())) {
            return "dark";
        } else {
            return "light";
        }
    }
}
