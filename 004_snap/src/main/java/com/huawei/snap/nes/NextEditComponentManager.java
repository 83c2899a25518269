package com.huawei.snap.nes;

import com.huawei.codeelf.common.decorations.TipEditorLinePainter;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.nes.model.NextEditData;
import com.huawei.snap.nes.model.TabInfos;
import com.huawei.snap.nes.model.TabState;
import com.huawei.snap.nes.render.DeleteRender;
import com.huawei.snap.nes.render.ShortcutRender;
import com.huawei.snap.nes.render.TipRender;
import com.huawei.snap.nes.util.NextEditDottingUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Next Edit Component Manager
 * store TAB information, position information, etc
 */
public class NextEditComponentManager {
    private static final Logger log = LoggerFactory.getLogger(NextEditComponentManager.class);
    private final Project project;
    private Editor editor;
    private List<NextEditData> nextEditDataList;
    private List<NextEditData> nextEditListCache = new ArrayList<>();
    private Map<Integer, TabInfos> tabInfosMap = new HashMap<>();
    /**
     * One index per project's instance, starting at -1. init() sets it to -1 and each valid
     * suggestion shown moves it forward by one.
     */
    private Integer currentIndex = -1;
    private final TabMouseListener tabMouseListener = new TabMouseListener();
    private int curX = 0;
    private int curY = 0;

    // True while a TAB-triggered replacement is being applied
    @Getter
    private boolean useTab;

    public NextEditComponentManager(Project project) {
        this.project = project;
    }

    public static NextEditComponentManager getInstance(Project project) {
        return project.getService(NextEditComponentManager.class);
    }

    /**
     * Initialize the mapping relationship and index, start and listen
     *
     * @param editor the current editor
     * @return true initialize successful / false failure
     */
    public boolean init(Editor editor) {
        if (ObjectUtils.isEmpty(nextEditListCache)) {
            return false;
        }

        if (this.editor != null) {
            this.editor.removeEditorMouseListener(tabMouseListener);
        }
        this.editor = editor;
        // nextEditDataList becomes the same list object as nextEditListCache, so
        // clearNextEditListCache() also empties the list being walked here.
        this.nextEditDataList = nextEditListCache;
        currentIndex = -1;
        initializeTabs();
        setupEventListeners();
        return true;
    }

    /**
     * Initialize the mapping display
     * Only display the next mod
     */
    private void initializeTabs() {
        if (nextEditDataList.isEmpty()) {
            return;
        }

        // Only display the next mod
        NextEditData currentNextEditData = nextEditDataList.get(currentIndex + 1);

        // Verify that the suggestion is valid
        if (isValidSuggestion(currentNextEditData)) {
            currentIndex++;
            int startLine = currentNextEditData.getStartLine();
            // Asynchronous processing
            ApplicationManager.getApplication().invokeLater(() -> {
                if (startLine < getVisibleMinLine(editor) || startLine > getVisibleMaxLine(editor)) {
                    // out
                    createTabForNes(currentNextEditData, TabState.JUMP_TIPS);
                } else {
                    // in
                    createTabForNes(currentNextEditData, TabState.SHOW_DIFF);
                }
            });
        } else {
            // The suggestion is invalid and the cache needs to be cleared
            clearNextEditListCache();
        }
    }

    /**
     * create NextEdt render
     *
     * @param nextEditData The current modified data is suggestCode the new code
     * @param tabState     TAB rendering status
     */
    private void createTabForNes(NextEditData nextEditData, TabState tabState) {
        Document document = editor.getDocument();
        // The starting position of the modification block, when displaying the differences, is at the end of startLine
        int startLine = nextEditData.getStartLine();
        int lineEndOffset;

        // For NAVIGATE_NEXT the click offsets set through setCurX/setCurY are kept so hit-testing
        // still matches the shifted render. Every other state starts from 0,0.
        if (tabState != TabState.NAVIGATE_NEXT) {
            curX = 0;
            curY = 0;
        }

        // Gets the position of the cursor to jump tips
        if (tabState == TabState.JUMP_TIPS) {
            int currentOffset = editor.getCaretModel().getOffset();
            int currentLine = document.getLineNumber(currentOffset);
            lineEndOffset = document.getLineEndOffset(currentLine);
        } else {
            lineEndOffset = document.getLineEndOffset(startLine);
        }

        // Add key prompt
        boolean isNeedCover = tabState == TabState.NAVIGATE_NEXT && isNeedCover(nextEditData);
        // Only the shortcut inlay is stored in TabInfos. The mouse listener reacts only to
        // ShortcutRender and finds its TabInfos by startLine.
        Inlay<?> tabInlay = editor.getInlayModel().addInlineElement(lineEndOffset, true,
                new ShortcutRender(editor, nextEditData, tabState, isNeedCover));
        editor.getInlayModel().addInlineElement(lineEndOffset, true,
                new TipRender(editor, nextEditData, tabState, isNeedCover));
        TabInfos tabInfos = new TabInfos(nextEditData, tabState, tabInlay);

        //Save the current mapping information
        tabInfosMap.put(startLine, tabInfos);
        ensureFoldingExpanded(nextEditData);
        // Data reporting when displaying differences
        if (tabState == TabState.SHOW_DIFF) {
            NextEditDottingUtil.editSuggestionRequest(project, nextEditData);
        }
    }

    /**
     * Ensure that the contents of the current block are in an unfolded state
     *
     * @param nextEditData The current modified data is suggestCode the new code
     */
    private void ensureFoldingExpanded(NextEditData nextEditData) {
        // Get the folding model from the editor
        FoldingModel foldingModel = editor.getFoldingModel();

        // Perform a batch folding operation
        foldingModel.runBatchFoldingOperation(() -> {
            // Get all folding areas
            FoldRegion[] foldRegions = foldingModel.getAllFoldRegions();
            for (FoldRegion foldRegion : foldRegions) {
                // Get the start and end lines of the collapsed region
                int startLine = editor.getDocument().getLineNumber(foldRegion.getStartOffset());
                int endLine = editor.getDocument().getLineNumber(foldRegion.getEndOffset());

                // Check whether the folding area overlaps the mod code explicitly
                if (overlapsWithNextEditData(startLine, endLine, nextEditData)) {
                    // Expand folding areas
                    foldRegion.setExpanded(true);
                }
            }
        });
    }

    /**
     * Check whether the folding area overlaps the line of modification
     *
     * @param startLine The starting line of the folded region
     * @param endLine   Folding the end line of the area
     * @param nextEditData  The current mod data is suggestCode the new code
     * @return true if the ranges overlap
     */
    private boolean overlapsWithNextEditData(int startLine, int endLine, NextEditData nextEditData) {
        // Both ranges are inclusive. Example: fold lines 3..7 and edit lines 7..9 overlap on line
        // 7.
        return endLine >= nextEditData.getStartLine() && startLine <= nextEditData.getEndLine();
    }

    /**
     * Set Listener
     */
    private void setupEventListeners() {
        // Mouse listener
        editor.addEditorMouseListener(tabMouseListener);
    }

    /**
     * Mouse press processing logic
     *
     * @param tabInfos current mapping information
     */
    void handleTabAction(TabInfos tabInfos) {
        NextEditData nextEditData = tabInfos.getNextEditData();

        if (tabInfos.getState() == TabState.JUMP_TIPS) {
            // Out of screen, next push, navigation, diff,render
            navigateToLine(nextEditData.getStartLine());
            // dispose() clears tabInfosMap as well, and createTabForNes then puts a fresh entry
            // for startLine.
            dispose(editor);
            createTabForNes(nextEditData, TabState.SHOW_DIFF);
            switchTabState(tabInfos, TabState.SHOW_DIFF);
        } else if (tabInfos.getState() == TabState.SHOW_DIFF) {
            // Display differences, press again to modify, and navigate render
            navigateToLine(nextEditData.getStartLine());
            // The diff rendering is deferred, while the state switch below happens immediately on
            // this TabInfos.
            showSideBySideDiff(nextEditData);
            switchTabState(tabInfos, TabState.NAVIGATE_NEXT);
        } else if (tabInfos.getState() == TabState.NAVIGATE_NEXT) {
            // Navigation state. After pressing it, apply the modification and move to the next one
            applyModificationAndNavigate(nextEditData);
        }
    }

    /**
     * Display side-by-side differences
     *
     * @param nextEditData The current modified data is suggestCode the new code
     */
    private void showSideBySideDiff(NextEditData nextEditData) {
        ApplicationManager.getApplication().invokeLater(() -> {
            // Runs after the current event. Removing every NES inlay and the map first keeps the
            // old hint from staying next to the new diff.
            dispose(editor);

            // Add new differences and highlight them
            createMultiHighlighters(nextEditData);

            int startLine = nextEditData.getStartLine();
            // The block covers the larger of the original and suggested line counts, clamped to
            // the document. Example: startLine 10 with 7 lines in a 15-line document gives min(17,
            // 15) - 1 = 14.
            int endLine = Math.min(startLine + getCodeLineNum(nextEditData), editor.getDocument().getLineCount()) - 1;
            Document document = editor.getDocument();
            int endOffset;
            boolean isNeedCover = isNeedCover(nextEditData);
            if (isNeedCover) {
                endOffset = document.getLineEndOffset(endLine);
            } else {
                endOffset = document.getLineEndOffset(startLine);
            }

            // Suggested Code
            editor.getInlayModel().addInlineElement(endOffset, true,
                    new TipRender(editor, nextEditData, TabState.SUGGESTED_CODE, isNeedCover));

            // Switch the TAB state to navigation (Navigate_NEXT)
            createTabForNes(nextEditData, TabState.NAVIGATE_NEXT);
        });

        // Data reporting
        NextEditDottingUtil.editSuggestionAccept(project, nextEditData);
        NextEditDottingUtil.codeRewriteRequest(project, nextEditData);
    }

    /**
     * Switch the state of the current mapping and re render the shortcut key rendering
     *
     * @param tabInfos Mapping TAB status information among places
     * @param newState target state
     */
    private void switchTabState(TabInfos tabInfos, TabState newState) {
        tabInfos.setState(newState);
        if (tabInfos.getInlay().getRenderer() instanceof ShortcutRender) {
            tabInfos.getInlay().update();
        }
    }

    /**
     * Add a new highlighted difference block
     *
     * @param nextEditData The current modified data is suggestCode the new code
     */
    private void createMultiHighlighters(NextEditData nextEditData) {
        String originalCode = nextEditData.getOriginalCode();
        // A strike-through block is drawn only when there is old text and the editor still holds
        // exactly that text. Pure insertions have nothing to delete.
        if (!originalCode.equals(getEditorCode(nextEditData)) || originalCode.isEmpty()) {
            return;
        }
        Document document = editor.getDocument();
        // Update originalCode into diff style rendering
        int startOffset = document.getLineStartOffset(nextEditData.getStartLine());

        // Block display
        editor.getInlayModel().addInlineElement(startOffset, false,
                new DeleteRender(editor, nextEditData));
    }

    /**
     * Apply modification and navigate to the next node
     *
     * @param nextEditData The current modified data is suggestCode the new code
     */
    private void applyModificationAndNavigate(NextEditData nextEditData) {
        // useTab is true only around replaceCode, so anything reacting to this document change can
        // tell it came from a TAB apply.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            useTab = true;
            replaceCode(nextEditData);
            useTab = false;
            NextEditDottingUtil.codeRewriteAccept(project, nextEditData);

            // Update index move to next mod
            int nextIndex = currentIndex + 1;
            if (nextIndex < nextEditDataList.size()) {
                NextEditData nextMod = nextEditDataList.get(nextIndex);
                // The next block is unfolded before its tab is built so its lines can be measured
                // and shown.
                ensureFoldingExpanded(nextMod);
                dispose(editor);
                initializeTabs();
            } else {
                clearNextEditListCache();
                dispose(editor);
            }
        });
    }

    /**
     * Move to the specified line
     *
     * @param lineNumber Target line number
     */
    private void navigateToLine(int lineNumber) {
        Document document = editor.getDocument();
        if (lineNumber >= 0 && lineNumber < document.getLineCount()) {
            int offset = document.getLineEndOffset(lineNumber);
            editor.getCaretModel().moveToOffset(offset);
            editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
            TipEditorLinePainter.isCompleting = true;
        }
    }

    /**
     * Replace the original block with the suggested code
     *
     * @param nextEditData The current modified data is suggestCode the new code
     */
    private void replaceCode(NextEditData nextEditData) {
        Document document = editor.getDocument();
        int startLine = nextEditData.getStartLine();
        int endLine = nextEditData.getEndLine();
        int totalLines = document.getLineCount();
        if (startLine < 0 || endLine >= totalLines || startLine > endLine) {
            return;
        }

        int startOffset = document.getLineStartOffset(startLine);
        int endOffset = document.getLineEndOffset(endLine);

        // Obtain the current source code content
        String editorCode = document.getText(new TextRange(startOffset, endOffset));

        // Text replacement
        if (ObjectUtils.isNotEmpty(editorCode) && editorCode.equals(nextEditData.getOriginalCode())) {
            document.deleteString(startOffset, endOffset);
        } else if (!nextEditData.getOriginalCode().isEmpty()) {
            return;
        }
        // For a pure insertion both strings go in at startOffset. The suggestion lands in front of
        // the newline, which pushes the old line down: "S" + "\n" + old line.
        if (nextEditData.getOriginalCode().isEmpty()) {
            document.insertString(startOffset, "\n");
        }
        document.insertString(startOffset, nextEditData.getSuggestCode());
    }

    /**
     * Verify that the current mapping NextEditData data is consistent
     *
     * @param nextEditData The current modified data is suggestCode the new code
     */
    private boolean isValidSuggestion(NextEditData nextEditData) {
        Document document = editor.getDocument();
        int startLine = nextEditData.getStartLine();
        int endLine = nextEditData.getEndLine();
        int totalLines = document.getLineCount();
        if (startLine < 0 || endLine >= totalLines || startLine > endLine) {
            // Lines are printed 1-based.
            log.debug("[NES]The current nextEditData line number range ({}, {}) exceeds the actual range " +
                            "({}, {}) of the current file.",
                    startLine + 1, endLine + 1, 1, totalLines + 1);
            return false;
        }

        int startOffset = document.getLineStartOffset(startLine);
        int endOffset = document.getLineEndOffset(endLine);
        // Obtain the current source code content
        String editorCode = document.getText(new TextRange(startOffset, endOffset));
        String originalCode = nextEditData.getOriginalCode();
        // An empty originalCode means a pure insertion, so there is no text to compare against.
        if (!originalCode.isEmpty() && !editorCode.equals(originalCode)) {
            log.debug("[NES]The originalCode \"{}\" in nextEditData does not match the actual " +
                    "content \"{}\" in the editing area.", originalCode, editorCode);
            return false;
        }

        return true;
    }

    /**
     * Get string within scope
     *
     * @param nextEditData The current modified data is suggestCode the new code
     */
    private String getEditorCode(NextEditData nextEditData) {
        Document document = editor.getDocument();
        int startOffset = document.getLineStartOffset(nextEditData.getStartLine());
        int endOffset = document.getLineEndOffset(nextEditData.getEndLine());
        return document.getText(new TextRange(startOffset, endOffset));
    }

    /**
     * Clean up all TAB components
     *
     * @param editor Currently Open Editor
     */
    public void dispose(Editor editor) {
        // Only TipRender, ShortcutRender and DeleteRender inlays are removed, across the whole
        // document. Other plugins' inlays stay.
        for (Inlay<?> inlay : editor.getInlayModel().getInlineElementsInRange(0, editor.getDocument().getTextLength())) {
            if (isNesRenderer(inlay.getRenderer())) {
                inlay.dispose();
            }
        }
        tabInfosMap.clear();
    }


    /**
     * Get the maximum line number in the editing area
     *
     * @param editor Currently open editor
     */
    public int getVisibleMaxLine(Editor editor) {
        // -1 means unknown, both for a null editor and for a failed position lookup.
        if (editor == null) {
            return -1;
        }

        try {
            Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();
            Point bottomPoint = new Point(visibleArea.x, visibleArea.y + visibleArea.height);
            // The bottom edge can map past the last line, so the result is clamped to the last
            // line index.
            LogicalPosition logicalPos = editor.xyToLogicalPosition(bottomPoint);
            return Math.min(logicalPos.line, editor.getDocument().getLineCount() - 1);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Get the minimum line number in the editing area
     *
     * @param editor Currently open editor
     */
    public int getVisibleMinLine(Editor editor) {
        if (editor == null) {
            return -1;
        }

        try {
            Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();
            Point topPoint = new Point(visibleArea.x, visibleArea.y);
            LogicalPosition logicalPos = editor.xyToLogicalPosition(topPoint);
            return Math.max(logicalPos.line, 0);
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Judge the visibility of NEXT EDIT related renders
     */
    public boolean isRenderVisible(Editor editor) {
        for (Inlay<?> inlay : editor.getInlayModel().getInlineElementsInRange(0, editor.getDocument().getTextLength())) {
            if (isNesRenderer(inlay.getRenderer())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether to cover the display according to the conditional parameters
     */
    private boolean isNeedCover(NextEditData nextEditData) {

        // Only cover when the original code is empty
        if (ObjectUtils.isNotEmpty(nextEditData.getOriginalCode())) {
            return false;
        }

        // The number of lines of the code is at most 5
        if (getCodeLineNum(nextEditData) <= 5) {
            return false;
        }

        // There are enough rendering conditions
        if (haveEnoughUsableWidth(editor, nextEditData)) {
            return false;
        }

        int startLine = nextEditData.getStartLine();
        int endLine = Math.min(startLine + getCodeLineNum(nextEditData), editor.getDocument().getLineCount()) - 1;
        // If the longest line is fewer than 5 lines below the start line, the display is not covered
        if (getLongestTextRowNum(editor, startLine, endLine) - startLine < 5) {
            return false;
        }
        return true;
    }

    public boolean hasCache() {
        // Also requires init() to have shown a suggestion, i.e. currentIndex is no longer -1.
        return ObjectUtils.isNotEmpty(nextEditListCache) && currentIndex != -1 &&
                currentIndex < nextEditListCache.size();
    }

    public void clearNextEditListCache() {
        if (nextEditListCache != null) {
            nextEditListCache.clear();
        }
    }

    /**
     * Judging Custom Rendering
     */
    private boolean isNesRenderer(EditorCustomElementRenderer renderer) {
        return renderer instanceof TipRender
                || renderer instanceof ShortcutRender
                || renderer instanceof DeleteRender;
    }

    /**
     * Get the larger line count of the original and suggested code
     */
    public int getCodeLineNum(NextEditData nextEditData) {
        // split drops trailing empty pieces, so "a\nb\n" counts 2 lines. An empty string still
        // counts 1.
        int originalCodeLength = nextEditData.getOriginalCode().split("\n").length;
        int suggestionCodeLength = nextEditData.getSuggestCode().split("\n").length;
        return Math.max(suggestionCodeLength, originalCodeLength);
    }

    /**
     * Get the line number of the longest text line
     *
     * @param editor    Currently Open Editor
     */
    public int getLongestTextRowNum(@NotNull Editor editor, int startLine, int endLine) {
        Document document = editor.getDocument();
        int startOffset = document.getLineStartOffset(startLine);
        int endOffset = document.getLineEndOffset(endLine);

        String editorCode = document.getText(new TextRange(startOffset, endOffset));
        String[] texts = editorCode.split("\n");


        // rowNum is an absolute document line. On equal lengths the earliest line wins.
        int rowNum = startLine;
        String longestText = texts.length > 0 ? texts[0] : "";
        for (int i = 0; i < texts.length; ++i) {
            if (longestText.length() < texts[i].length()) {
                longestText = texts[i];
                rowNum = startLine + i;
            }
        }
        return rowNum;
    }

    /**
     * Is there enough rendering space?
     *
     * @param editor       Currently Open Editor
     */
    public boolean haveEnoughUsableWidth(@NotNull Editor editor, NextEditData nextEditData) {
        // Maximum line number for the current mod
        int startLine = nextEditData.getStartLine();
        int endLine = Math.min(startLine + getCodeLineNum(nextEditData), editor.getDocument().getLineCount()) - 1;

        Document document = editor.getDocument();
        // Width of the current editing area
        int currentUsableWidth = editor.getScrollingModel().getVisibleArea().width;
        // The shortcut, tip and diff renders take space on the same row, so their widths are
        // subtracted from the visible width.
        int usableWidth = currentUsableWidth - getRenderWidth(editor, nextEditData);

        // Longest text
        int startOffset = document.getLineStartOffset(startLine);
        int endOffset = document.getLineEndOffset(endLine);

        String editorCode = document.getText(new TextRange(startOffset, endOffset));
        return getLongestTextWidth(editor, editorCode) < usableWidth;
    }

    public int getRenderWidth(@NotNull Editor editor, NextEditData nextEditData) {
        // Each of the three parts gets 8 px of padding. Example: 300 + 8 + 60 + 8 + 90 + 8 = 482.
        int diffWidth = getLongestTextWidth(editor, nextEditData.getSuggestCode()) + 8;
        int shortCutWidth =
                getLongestTextWidth(editor, ShortcutsUtil.getShortCutFormatted("nexteditsuggestion.applyInlays")) + 8;
        int tipsWidth = getLongestTextWidth(editor, I18nBundle.message("next.edit.suggestion.replace")) + 8;
        return diffWidth + shortCutWidth + tipsWidth;
    }

    /**
     * Calculate the width of the longest text
     *
     * @param editor Currently Open Editor
     * @param text   Text to be rendered
     */

    public int getLongestTextWidth(@NotNull Editor editor, String text) {
        FontMetrics metrics = editor.getContentComponent()
                .getFontMetrics(editor.getColorsScheme().getFont(EditorFontType.PLAIN));
        FontMetrics chineseMetrics = editor.getContentComponent()
                .getFontMetrics(editor.getContentComponent().getFont());

        String longestLineText = getLongestText(text);

        int width = 0;
        for (Character c : longestLineText.toCharArray()) {
            // Characters in the CJK Unified Ideographs block are measured with the component font.
            // All other characters use the editor's plain font.
            if (c >= 0x4E00 && c <= 0x9fff) {
                width += chineseMetrics.stringWidth(String.valueOf(c));
            } else {
                width += metrics.stringWidth(String.valueOf(c));
            }
        }
        return width;
    }

    public String getLongestText(String text) {
        // "Longest" is by character count, not pixel width. The first line wins a tie.
        String[] texts = text.split("\n");
        String longestText = texts.length > 0 ? texts[0] : "";
        for (String subText : texts) {
            longestText = (longestText.length() < subText.length()) ? subText : longestText;
        }
        return longestText;
    }

    public List<NextEditData> getNextEditDataList() {
        return nextEditDataList;
    }

    public List<NextEditData> getNextEditListCache() {
        return nextEditListCache;
    }

    public Map<Integer, TabInfos> getTabInfosMap() {
        return tabInfosMap;
    }

    public Integer getCurrentIndex() {
        return currentIndex;
    }

    public void setCurX(int curX) {
        this.curX = curX;
    }

    public void setCurY(int curY) {
        this.curY = curY;
    }


    /**
     * Mouse listener for processing mouse clicks in the editor
     */
    private class TabMouseListener implements EditorMouseListener {
        @Override
        public void mouseClicked(@NotNull EditorMouseEvent event) {
            Inlay<?> inlay = findInlayAtPoint(event.getMouseEvent().getPoint());
            if (inlay != null && inlay.getRenderer() instanceof ShortcutRender) {
                ShortcutRender renderer = (ShortcutRender) inlay.getRenderer();
                TabInfos tabInfos = tabInfosMap.get(renderer.getNextEditData().getStartLine());
                if (tabInfos != null) {
                    handleTabAction(tabInfos);
                    // The click is consumed so later handlers see it as already handled.
                    event.getMouseEvent().consume();
                }
            } else {
                // Any click outside a shortcut inlay, including one on a tip, removes every NES
                // render and the tab map.
                dispose(editor);
            }
        }

        private Inlay<?> findInlayAtPoint(Point point) {
            // MouseEvent.getPoint() returns a new Point, so this shift does not change the event.
            // It undoes the render offset recorded in curX and curY.
            point.setLocation(point.x - curX, point.y - curY);
            return editor.getInlayModel().getElementAt(point);
        }
    }
}
