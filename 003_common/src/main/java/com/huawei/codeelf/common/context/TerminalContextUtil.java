/*
 * Reads the text of the tab selected in the project's "Terminal" tool window, then turns it into
 * the output of the last command or into a tip for the user. getCurrentActiveWidget finds the
 * selected tab. getCurrentActiveWidgetContent reads that tab's text from a classic terminal
 * widget, or else by reflection through the class and method that the static initializer loads
 * once. The public helpers read its result this way: null means no terminal tab is open, and an
 * empty string means the text could not be read.
 */
package com.huawei.codeelf.common.context;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.terminal.JBTerminalWidget;
import com.intellij.terminal.TerminalUtils;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.impl.ContentImpl;
import com.intellij.util.keyFMap.KeyFMap;

import java.lang.reflect.Method;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.TerminalView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerminalContextUtil {
    private static final Logger log = LoggerFactory.getLogger(TerminalContextUtil.class);
    /**
     * Stays null if the class cannot be loaded, and getTextMethod then stays null too; both are
     * checked before any reflective call.
     */
    private static Class<?> reworkedTerminalClass;
    private static Method getTextMethod;
    static {
        try {
            reworkedTerminalClass =  Class.forName("com.intellij.terminal.frontend.ReworkedTerminalWidget");
        } catch (Exception e) {
            log.error("[Terminal] Failed to initialize ReworkedTerminalWidget class: ", e);
        }
        try {
            if (reworkedTerminalClass != null) {
                getTextMethod = reworkedTerminalClass.getMethod("getText");
            }
        } catch (NoSuchMethodException e) {
            log.error("[Terminal] Failed to initialize getText method: ", e);
        }
    }

    /**
     * Walks backwards from the second-to-last line, prepending each line, and stops at the first
     * line that starts with the last line. For example, "$ ls\na\nb\n$" returns "$ ls\na\nb\n".
     * The last line is left out and the result ends in a newline. If nothing matches, the whole
     * trimmed text is returned.
     */
    public static String getLastCommandContent(Project project) {
        String rawContent = getCurrentActiveWidgetContent(project);
        if (rawContent == null) {
            return "";
        }
        String allContent = rawContent.trim();
        String[] lines = allContent.split("\n");
        // Text of two or fewer lines is returned whole. Empty text splits into one empty line, so
        // it returns "".
        if (lines.length <= 2) {
            return allContent;
        }
        String lastLine = lines[lines.length - 1];
        StringBuilder sb = new StringBuilder();
        String curLine;
        for (int i = lines.length - 2; i >= 0; i--) {
            curLine = lines[i];
            sb.insert(0, curLine + "\n");
            if (curLine.startsWith(lastLine)) {
                return sb.toString();
            }
        }
        return allContent;
    }

    /**
     * Returns a localized tip when no tab is open or its text is empty, and null when readable
     * text exists.
     */
    public static String returnTerminalTips(Project project) {
        String terminalText = getCurrentActiveWidgetContent(project);
        if (terminalText == null) {
            log.info("[Terminal] No opened terminal");
            return I18nBundle.message("context.terminal.open.tip");
        } else if ("".equals(terminalText)) {
            log.info("[Terminal] Current terminal is unusable");
            return I18nBundle.message("context.terminal.unusable.tip");
        }
        return null;
    }

    public static String getCurrentActiveWidgetContent(Project project) {
        Content content = getCurrentActiveWidget(project);
        if (content == null) {
            return null;
        }

        // A non-null widget is returned only for a classic terminal tab; otherwise the reworked
        // path is tried.
        JBTerminalWidget widget = TerminalView.getWidgetByContent(content);
        if (widget != null) {
            // Get classic terminal content
            log.info("[Terminal] Current terminal is classic terminal");
            return TerminalUtils.getTextInTerminal(widget.getTerminalPanel());
        } else {
            // Get reworked terminal content, and we don't have the widget to get content, and ReworkedTerminalWidget is not accessible
            if (reworkedTerminalClass != null && getTextMethod != null) {
                try {
                    // Takes the first key of the content's user-data map and assumes it holds the
                    // reworked widget. A failed cast, an empty key array or a null widget throws
                    // and yields "".
                    Key<?> reworkedTerminalKey = ((KeyFMap)((ContentImpl) content).get()).getKeys()[0];
                    return getTextMethod.invoke(content.getUserData(reworkedTerminalKey)).toString();
                } catch (Exception e){
                    log.error("[Terminal] Get current terminal content error: ", e);
                    return "";
                }
            } else {
                return "";
            }
        }
    }

    @Nullable
    public static Content getCurrentActiveWidget(Project project) {
        // Null when no tool window with the id "Terminal" is registered for the project.
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Terminal");
        if (toolWindow == null) {
            return null;
        }
        return toolWindow.getContentManager().getSelectedContent();
    }

    public static Set<JBTerminalWidget> getTerminalWidgets(Project project) {
        return TerminalView.getInstance(project).getWidgets();
    }
}
