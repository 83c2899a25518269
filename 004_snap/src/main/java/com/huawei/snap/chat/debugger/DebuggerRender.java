/*
 * Draws a clickable icon as an editor inlay in front of a Java exception in console output. On
 * click it builds a CodeDebugModel with the stack trace and the failing method's code, and sends
 * it through DebugCodeAction. JavaDebuggerCodeDebugFilter's result item creates one renderer per
 * detected exception and passes in the offset where the exception class name starts. The inlay
 * takes its size from the icon, paints the icon centred, and switches the mouse cursor between
 * hand and text as the pointer moves over the icon and leaves it.
 */
package com.huawei.snap.chat.debugger;

import com.huawei.codeelf.common.util.IconUtils;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.huawei.snap.chat.model.CodeDebugModel;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * 在JAVA错误日志预览区域增加"debug"小图标.鼠标点击小图标同时发送本次debug已复制日志信息.
 */
public class DebuggerRender implements EditorCustomElementRenderer, InputHandler {
    /**
     * Shared by every instance; both the inlay size and the painted image come from this one icon.
     */
    private static final Icon DEBUG_CONSOLE_ICON =  IconUtils.LOGO;
    private final Editor editor;
    private final Project project;
    /**
     * Document offset where the exception class name starts; on a click it selects the line where
     * trace collection begins.
     */
    private final int startOffset;

    /**
     * 插入小图标位置主要是JAVA错误日志前面，需要记录异常类开始offset位置.
     *
     * @param editor       代码编辑器
     * @param project      project对象
     * @param startOffset  起始offset位置
     */
    public DebuggerRender(Editor editor, Project project, int startOffset) {
        this.editor = editor;
        this.project = project;
        this.startOffset = startOffset;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // Width and height both match the icon exactly, so the inlay reserves no padding around
        // it.
        return DEBUG_CONSOLE_ICON.getIconWidth();
    }

    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        return DEBUG_CONSOLE_ICON.getIconHeight();
    }

    @Override
    public void paint(@NotNull Inlay inlay,
                      @NotNull Graphics g,
                      @NotNull Rectangle r,
                      @NotNull TextAttributes textAttributes) {
        EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
        scheme.getColor(EditorColors.READONLY_FRAGMENT_BACKGROUND_COLOR);

        Icon consoleIcon = DEBUG_CONSOLE_ICON;
        // Centres the icon in the inlay box; e.g. r.x=10, r.width=20 and an icon 16 wide give
        // 10+10-8=12.
        int curX = r.x + r.width / 2 - consoleIcon.getIconWidth() / 2;
        int curY = r.y + r.height / 2 - consoleIcon.getIconHeight() / 2;
        // A negative coordinate means the box is smaller than the icon or lies off the visible
        // origin, so nothing is painted.
        if (curX < 0 || curY < 0) {
            return;
        }

        consoleIcon.paintIcon(inlay.getEditor().getComponent(), g, curX, curY);
    }

    @Override
    public void mouseClicked(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
        // The model is rebuilt from the document on every click, so it reflects the console text
        // as it is at that moment.
        CodeDebugModel codeDebugModel = JavaDebuggerCodeDebugFilter.CreateExceptionBreakpointResult
                .createCodeDebugModel(editor, startOffset);
        DebugCodeAction.sendDebugCodeMessage(project, codeDebugModel);
    }

    @Override
    public void mouseExited() {
        // Only EditorEx supports custom cursors; leaving the inlay gives the text cursor back
        // under this renderer's key.
        if (editor instanceof EditorEx) {
            ((EditorEx) editor).setCustomCursor(this, Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
        // Shows a hand cursor while the pointer is over the icon, to mark it as clickable.
        if (editor instanceof EditorEx) {
            ((EditorEx) editor).setCustomCursor(this, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }
}
