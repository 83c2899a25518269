/*
 * Shows the selection popup in an editor for one project and picks where it appears. show builds
 * an EditorPopupUi, wraps it in a non-modal popup and hands it to calcPositionAndShow. That method
 * closes any earlier popup, then tries candidate lines near and inside the selection in an order
 * set by the caret line. For each line it tests up to two pixel points against the visible area
 * until one fits. If none fits, the platform chooses the placement. cachedJbPopupList holds the
 * popup currently showing, so the next show or closeEditorPopupUi can cancel it.
 */
package com.huawei.snap.chat.ui;

import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PopupUiManager {
    private static final int GAP = 10;
    private final Project myProject;
    /**
     * Plain flag stored for callers; nothing in this class reads it.
     */
    private boolean fromFormatSelection;
    /**
     * Holds the popup shown last; it is emptied and refilled on each show.
     */
    private final List<JBPopup> cachedJbPopupList;

    public PopupUiManager(@NotNull Project project) {
        cachedJbPopupList = new LinkedList<>();
        this.myProject = project;
    }

    public static PopupUiManager getInstance(@NotNull Project project) {
        return project.getService(PopupUiManager.class);
    }

    /**
     * The popup is sized from the EditorPopupUi's summed width and the editor line height.
     * Registering the UI under the popup ties its disposal to the popup's.
     */
    public void show(@NotNull Editor editor, TextDetail textDetail) {
        EditorPopupUi editorPopupUi = new EditorPopupUi(editor);
        JBPopup jbPopup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(editorPopupUi.getRootPanel(), null)
            .setProject(myProject)
            // 非模态窗口，可与其他窗口交互
            .setModalContext(false)
            // 点击其他窗口即关闭当前窗口
            .setCancelOnClickOutside(true)
            // 弹出时不请求焦点
            .setRequestFocus(false)
            .setResizable(true)
            .setMovable(true)
            .setLocateWithinScreenBounds(false)
            .createPopup();
        calcPositionAndShow(editor, jbPopup, textDetail, editorPopupUi.getWidth(), editor.getLineHeight());
        Disposer.register(jbPopup, editorPopupUi);
    }

    private void calcPositionAndShow(@NotNull Editor editor, JBPopup balloon, TextDetail textDetail,
                                     double width, double height) {
        // 关闭之前的弹窗
        for (JBPopup cachedJbPopup : cachedJbPopupList) {
            // Each earlier popup is cancelled and disposed before the new one is stored, so at
            // most one popup from this manager is open after a show.
            cachedJbPopup.cancel();
            Disposer.dispose(cachedJbPopup);
        }
        cachedJbPopupList.clear();
        cachedJbPopupList.add(balloon);
        Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();
        // The popup must fit in the left half of the visible area. maxPointY is the bottom edge of
        // the visible area, and minPointY is the vertical scroll offset, which is its top.
        double maxPointX = visibleArea.getX() + visibleArea.getWidth() / 2;
        double maxPointY = visibleArea.getY() + visibleArea.getHeight();
        double minPointY = editor.getScrollingModel().getVerticalScrollOffset();

        TextPosition position = textDetail.getPosition();
        Document document = editor.getDocument();
        int startLine = position.getStartLine();
        int endLine = position.getEndLine();
        // Passed as the inclusive upper bound for lines below the selection; lines past the last
        // one are rejected later in getLineEndPoint.
        int maxLineNumber = document.getLineCount();
        LogicalPosition logicalPosition = editor.getCaretModel().getLogicalPosition();
        int cursorLine = logicalPosition.line;
        int cursorColumn = logicalPosition.column;
        // 用户选中的第一行
        if (cursorLine == startLine) {
            if (checkBeforeStartLine(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                startLine) || checkAfterEndLine(editor, balloon, width, height, maxPointX, minPointY, maxPointY,
                cursorColumn, endLine, maxLineNumber) || checkInSelectionFromStart(editor, balloon, width, height,
                maxPointX, minPointY, maxPointY, cursorColumn, startLine, endLine)) {
                return;
            }
        }
        // 用户选中的最后一行
        else if (cursorLine == endLine) {
            if (checkAfterEndLine(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                endLine, maxLineNumber) || checkBeforeStartLine(editor, balloon, width, height, maxPointX, minPointY,
                maxPointY, cursorColumn, startLine) || checkInSelectionFromEnd(editor, balloon, width, height,
                maxPointX, minPointY, maxPointY, cursorColumn, startLine, endLine)) {
                return;
            }
        }
        // Fallback when no candidate point fit, or when the caret is on neither end line of the
        // selection.
        if (editor.getComponent().isShowing()) {
            // 编辑器组件可见时显示在最佳位置
            balloon.showInBestPositionFor(editor);
        } else {
            // 编辑器组件不可见时居中显示
            balloon.showInFocusCenter();
        }
    }

    /**
     * 从选中首行开始依次向下寻找选中区域内的位置 进行渲染
     *
     * @return 是否渲染成功
     */
    private boolean checkInSelectionFromStart(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                              double maxPointX, double minPointY, double maxPointY, int cursorColumn,
                                              int startLine, int endLine) {
        // Covers both end lines inclusively, so a one-line selection is tested once.
        for (int line = startLine; line <= endLine; line++) {
            if (checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从选中末行开始依次向上寻找选中区域内的位置 进行渲染
     *
     * @return 是否渲染成功
     */
    private boolean checkInSelectionFromEnd(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                            double maxPointX, double minPointY, double maxPointY, int cursorColumn,
                                            int startLine, int endLine) {
        for (int line = endLine; line >= startLine; line--) {
            if (checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 依次寻找文本首行的上一行 上两行 上三行位置 进行渲染
     *
     * @return 是否渲染成功
     */
    private boolean checkBeforeStartLine(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                         double maxPointX, double minPointY, double maxPointY, int cursorColumn,
                                         int startLine) {
        for (int line = startLine - 1; line >= startLine - 3 && line >= 0; line--) {
            if (checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 依次寻找文本末行的下一行 下两行 下三行位置 进行渲染
     *
     * @return 是否渲染成功
     */
    private boolean checkAfterEndLine(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                      double maxPointX, double minPointY, double maxPointY, int cursorColumn,
                                      int endLine, int maxLineNumber) {
        // Tries at most three lines below the end. Any line equal to the line count gets empty
        // points from getLineEndPoint and fails.
        for (int line = endLine + 1; line <= endLine + 3 && line <= maxLineNumber; line++) {
            if (checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the caret-column point for the line first and the line-end point second, showing the
     * popup at whichever fits first.
     */
    private boolean checkPositionAndShow(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                         double maxPointX, double minPointY, double maxPointY, int cursorColumn,
                                         int line) {
        Pair<Point, Point> points = getLineEndPoint(editor, cursorColumn, line);
        return checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY, points.getFirst())
        || checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY,
                maxPointY, points.getSecond());
    }

    private boolean checkPositionAndShow(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                         double maxPointX, double minPointY, double maxPointY, @Nullable Point point) {
        if (point == null) {
            return false;
        }
        // GAP shifts the popup 10 pixels right of the point. Example: a point at x 300 gives 310;
        // with width 208 the right edge is 518, which fits when the visible area starts at 0 and
        // is 1200 wide, because maxPointX is 600.
        int pointX = (int) point.getX() + GAP;
        int pointY = (int) point.getY();
        if (pointX + width <= maxPointX && pointY >= minPointY && pointY + height <= maxPointY) {
            // The position is relative to the content component, matching the coordinates from
            // logicalPositionToXY.
            balloon.show(new RelativePoint(editor.getContentComponent(),
                new Point((int) point.getX() + GAP, point.y)));
            return true;
        }
        return false;
    }

    /*
      根据光标列数及行号获取光标位置与行末位置的像素坐标
     */
    @NotNull
    private Pair<Point, Point> getLineEndPoint(Editor editor, int cursorColumn, int lineNumber) {
        // Pair.empty() holds two nulls, and the null check in checkPositionAndShow then rejects
        // both.
        if (editor == null) {
            return Pair.empty();
        }
        Document document = editor.getDocument();
        if (lineNumber < 0 || lineNumber >= document.getLineCount()) {
            return Pair.empty();
        }

        // 获取该行末尾字符位置
        LogicalPosition endPos = editor.offsetToLogicalPosition(document.getLineEndOffset(lineNumber));
        Point endPoint = editor.logicalPositionToXY(endPos);

        Point cursorPoint;
        int linStartOffset = document.getLineStartOffset(lineNumber);
        int lineEndOffset = document.getLineEndOffset(lineNumber);
        String text = document.getText(new TextRange(linStartOffset, lineEndOffset));
        // The caret-column point is computed only when the line is blank or no longer than the
        // caret column, so the point lies at or beyond the line's text. Example: a caret column of
        // 20 on a line of 12 characters gives column 20 of that line. A line of 30 characters
        // gives null, leaving only the line-end point.
        if (StringUtils.isBlank(text) || (cursorColumn >= lineEndOffset - linStartOffset)) {
            LogicalPosition startPosition = editor.offsetToLogicalPosition(document.getLineStartOffset(lineNumber));
            LogicalPosition cursorPos = new LogicalPosition(startPosition.line, startPosition.column + cursorColumn);
            cursorPoint = editor.logicalPositionToXY(cursorPos);
        } else {
            cursorPoint = null;
        }
        return Pair.create(cursorPoint, endPoint);
    }

    /**
     * Cancels and disposes the stored popups without emptying the list; the next show clears it
     * after cancelling them again.
     */
    public void closeEditorPopupUi() {
        for (JBPopup cachedJbPopup : cachedJbPopupList) {
            cachedJbPopup.cancel();
            Disposer.dispose(cachedJbPopup);
        }
    }

    public void setFromFormatSelection(boolean fromFormatSelection) {
        this.fromFormatSelection = fromFormatSelection;
    }

    public boolean isFromFormatSelection() {
        return fromFormatSelection;
    }
}
