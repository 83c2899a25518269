/*
 * Applies LSP text edits to a document held as a string, and picks code actions whose edits don't
 * overlap. The text is split into lines on any line break. getContent slices those lines between
 * Position pairs, and comparePosition gives the position order that every other method relies on.
 * The apply methods sort edits by start, copy the unchanged text between them and splice in each
 * edit's new text; they throw FixBotException on overlapping edits or on a result equal to the
 * input. getNonIntersectCodeActions keeps code actions greedily, using the leftmost start and
 * rightmost end of each action's edits.
 */
package com.huawei.fixbot.common.utils;

import com.huawei.fixbot.common.exception.FixBotException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

public class FixUtil {
    private static final Logger LOGGER = LogManager.getLogger(FixUtil.class);

    /**
     * 将多个不重叠的textEdit应用到一个文档（文档顺序按照TextEdit开始位置顺序重新排列）
     */
    public static String applyNonIntersectTextEdits(String originalDocument, List<TextEdit> textEdits)
            throws FixBotException {
        // A null or empty edit list returns the document untouched, skipping the no-op check that
        // would otherwise throw below.
        if (textEdits == null || textEdits.isEmpty()) {
            return originalDocument;
        }
        List<String> chunks = new ArrayList<>(textEdits.size() + 2);
        // Sorting by start lets the copy loop only move forward, so the caller's list order
        // doesn't matter.
        List<TextEdit> sorted = textEdits.stream()
                .sorted((o1, o2) -> comparePosition(o1.getRange().getStart(),
                        o2.getRange().getStart()))
                .collect(Collectors.toList());
        // curPos is the end of the last applied edit; null means nothing has been copied yet, so
        // the first gap starts at (0,0).
        Position curPos = null;
        // Limit -1 keeps trailing empty strings, so a document ending in a line break keeps its
        // final empty line and positions on it stay valid.
        String[] lines = originalDocument.split("\\R", -1);
        for (TextEdit edit : sorted) {
            LOGGER.debug("collecting {}", edit);
            Position startPos = edit.getRange().getStart();
            // An edit starting before the previous edit's end overlaps it and is rejected;
            // starting exactly at that end is allowed.
            if (curPos != null && comparePosition(curPos, startPos) > 0) {
                throw new FixBotException(String.format("Edit %s conflicts with the previous ones", edit));
            }
            // Example: for "ab\ncd" and one edit (0,1)-(1,1) with new text "X", this gap is "a",
            // then "X" is added, and the remainder from (1,1) is "d", giving "aXd".
            chunks.add(getContent(lines, curPos == null ? new Position(0, 0) : curPos, startPos));
            chunks.add(edit.getNewText());
            curPos = edit.getRange().getEnd();
        }
        // Copies everything after the last edit's end through the end of the document.
        String remaining = getContent(lines, curPos);
        if (!remaining.isEmpty()) {
            chunks.add(remaining);
        }
        // Untouched multi-line text was rejoined with System.lineSeparator(), so line breaks in
        // the result may differ in kind from the input's.
        String fixedDocument = String.join("", chunks);
        // An edit set whose result equals the input, such as replacing text with itself, is raised
        // as an error rather than returned.
        if (fixedDocument.equals(originalDocument)) {
            throw new FixBotException("Trying to apply changes that does not do anything");
        }
        return fixedDocument;
    }

    /**
     * Same as the four-argument form, rejoining lines with the platform separator.
     */
    public static Tuple2<String, Range> applyNonIntersectTextEditsInRange(String originalDocument,
                                                                          List<TextEdit> textEdits, Range range)
            throws FixBotException {
        return applyNonIntersectTextEditsInRange(originalDocument, textEdits, range, System.lineSeparator());
    }

    /**
     * 将Range范围内的TextEdit应用到一个文档（文档顺序按照TextEdit开始位置顺序重新排列）
     * 将每个修复建议转换为在片段中的修复建议,修复顺序按照按照TextEdit开始位置顺序重新排列
     * 如果 textEdit 范围不在片段范围内，则忽略该 textEdit
     */
    public static Tuple2<String, Range> applyNonIntersectTextEditsInRange(String originalDocument,
                                                                          List<TextEdit> textEdits, Range range,
                                                                          String lineSeperator)
            throws FixBotException {
        if (textEdits == null || textEdits.isEmpty()) {
            return new Tuple2<>(originalDocument, range);
        }
        // 如果没有任何 textEdit 在 Range 范围内，直接返回
        List<TextEdit> inRangeTextEdits = textEdits.stream().filter(textEdit -> inRange(textEdit.getRange(), range)).collect(Collectors.toList());
        if (inRangeTextEdits.isEmpty()) {
            return new Tuple2<>(originalDocument, range);
        }

        List<String> chunks = new ArrayList<>(textEdits.size() + 2);
        List<TextEdit> sorted = inRangeTextEdits.stream()
                .sorted((o1, o2) -> comparePosition(o1.getRange()
                        .getStart(), o2.getRange()
                        .getStart()))
                .collect(Collectors.toList());
        // Copying starts at the range start, because the text before the range is added separately
        // as a header.
        Position curPos = range.getStart();
        String[] lines = originalDocument.split("\\R", -1);

        // range 之前的内容
        String header = getContent(lines, new Position(0, 0), range.getStart(), lineSeperator);
        // The header is all text from (0,0) up to the range start.
        chunks.add(header);
        for (TextEdit edit : sorted) {
            LOGGER.debug("collecting {}", edit);
            Position startPos = edit.getRange()
                    .getStart();
            // An edit that starts before the previous edit's end overlaps it and is rejected.
            // Starting exactly at that end is allowed.
            if (comparePosition(curPos, startPos) > 0) {
                throw new FixBotException(String.format("Edit %s conflicts with the previous ones", edit));
            }
            // Gap between the previous edit's end (or the range start) and this edit's start.
            chunks.add(getContent(lines, curPos, startPos, lineSeperator));
            chunks.add(edit.getNewText());
            curPos = edit.getRange()
                    .getEnd();
        }
        // Text after the last edit up to the range end; text past the range end goes into the
        // footer below.
        String remainingInRange = getContent(lines, curPos, range.getEnd(), lineSeperator);
        if (!remainingInRange.isEmpty()) {
            chunks.add(remainingInRange);
        }
        // The end is measured on header plus edited range text, so newRange is in document
        // coordinates: joined text "x\nab" gives end (1,2). The start is the unchanged range
        // start.
        Range newRange = new Range(range.getStart(), getEndPosition(String.join("", chunks)));
        // Footer is the rest of the document from the range end.
        String footer = getContent(lines, range.getEnd(), lineSeperator);
        if (!footer.isEmpty()) {
            chunks.add(footer);
        }
        String fixedDocument = String.join("", chunks);
        if (fixedDocument.equals(originalDocument)) {
            throw new FixBotException("Trying to apply changes that does not do anything");
        }
        return new Tuple2<>(fixedDocument, newRange);
    }

    /**
     * True when sourceRange lies inside targetRange, with both ends included: (1,0)-(1,4) is
     * inside (0,0)-(1,4) but not inside (1,1)-(2,0).
     */
    public static boolean inRange(Range sourceRange, Range targetRange) {
        return comparePosition(sourceRange.getStart(), targetRange.getStart()) >= 0
                && comparePosition(sourceRange.getEnd(), targetRange.getEnd()) <= 0;
    }

    /**
     * 给定lines提取指定区间的lines
     *
     * @param lines         被切割的lines
     * @param start         源文件开始位置（包含）
     * @param end           源文件结束位置（不包含）
     * @param lineSeparator 分隔符
     * @return 源文件的文本
     */
    public static String getContent(String[] lines, @Nonnull Position start, @Nonnull Position end,
                                    String lineSeparator) {
        // Start line is clamped to 0 and end line to the line count; an end line at or past the
        // line count makes the slice run to the document's end.
        int startLine = Math.max(0, start.getLine());
        int endLine = Math.min(lines.length, end.getLine());
        // Empty when start lies past the last line or start is not before end.
        if (startLine >= lines.length || comparePosition(start, end) >= 0) {
            return "";
        }
        String startLineContent = lines[startLine];
        // Single-line slice: characters from start to end, with end capped at the line length.
        if (endLine == startLine) {
            if (start.getCharacter() >= startLineContent.length()) {
                return "";
            }
            return safeSubstring(startLineContent,
                    start.getCharacter(),
                    Math.min(end.getCharacter(), startLineContent.length()));
        }
        // Multi-line slice: the rest of the start line, every full line in between, then the end
        // line up to the end character. Lines "ab","cde","f" with (0,1)-(1,2) give "b" + separator
        // + "cd".
        List<String> chunks = new ArrayList<>(endLine - start.getLine() + 1);
        chunks.add(safeSubstring(startLineContent, start.getCharacter()));
        if (startLine < endLine) {
            chunks.addAll(Arrays.asList(lines).subList(start.getLine() + 1, endLine));
        }
        // Skipped when the end line is past the last line, so the full trailing lines are taken.
        if (endLine < lines.length) {
            chunks.add(safeSubstring(lines[endLine], 0, end.getCharacter()));
        }

        return String.join(lineSeparator, chunks);
    }

    public static String getContent(String[] lines, Position start, Position end) {
        return getContent(lines, start, end, System.lineSeparator());
    }

    /**
     * True when the edit's new text equals the text it would replace, so applying it changes
     * nothing.
     */
    public static boolean isIdenticalTextEdit(TextEdit edit, String[] lines) {
        return getContent(lines, edit.getRange()
                .getStart(), edit.getRange()
                .getEnd())
                .equals(edit.getNewText());
    }

    /**
     * True only when the action has an edit list for uri and every edit in it is identical; no
     * list for the uri gives false, an empty list gives true.
     */
    public static boolean isIdenticalCodeAction(CodeAction action, String uri, String[] lines) {
        List<TextEdit> edits = action.getEdit()
                .getChanges()
                .get(uri);
        if (edits == null) {
            return false;
        }
        return edits.stream()
                .allMatch(edit -> isIdenticalTextEdit(edit, lines));
    }

    /**
     * Clamps the indexes into the string; a start at or past the end yields "" instead of
     * throwing.
     */
    private static String safeSubstring(String str, int start, int end) {
        if (start < 0) {
            start = 0;
        }
        if (end > str.length()) {
            end = str.length();
        }
        if (start >= end) {
            return "";
        }
        return str.substring(start, end);
    }

    private static String safeSubstring(String str, int start) {
        return safeSubstring(str, start, str.length());
    }

    public static String getContent(String[] lines, Position start) {
        // end position does not exist, leave it for safeSubString
        return getContent(lines, start, new Position(lines.length, 0), System.lineSeparator());
    }

    /**
     * 给定lines提取指定区间的lines
     *
     * @param lines         被切割的lines
     * @param start         开始位置（包含）
     * @param lineSeparator 分隔符
     * @return 源文件的文本
     */
    public static String getContent(String[] lines, Position start, String lineSeparator) {
        // end position does not exist, leave it for safeSubString
        return getContent(lines, start, new Position(lines.length, 0), lineSeparator);
    }

    /**
     * 获取指定字符串的结束位置（从0开始，end行，end列，不包括end列）
     */
    public static Position getEndPosition(String originContent) {
        // Last line index and its length: "a\nbc" gives (1,2), "" gives (0,0), and "ab\n" gives
        // (1,0) because limit -1 keeps the empty last line.
        String[] lines = originContent.split("\\R", -1);
        return new Position(lines.length - 1, lines[lines.length - 1].length());
    }

    private static int[] getStartIndex(String originalDocument) {
        String[] lines = originalDocument.split(System.lineSeparator());
        int[] lineStartIndex = new int[lines.length];
        int curIndex = 0;
        for (int i = 0; i < lines.length; i++) {
            lineStartIndex[i] = curIndex;
            curIndex = curIndex + System.lineSeparator()
                    .length() + lines[i].length();
        }
        return lineStartIndex;
    }

    private static int getIndex(int[] lineIndex, Position pos) {
        return lineIndex[pos.getLine()] + pos.getCharacter() - 1;
    }

    /**
     * 获取不重叠的codeactions
     */
    public static List<CodeAction> getNonIntersectCodeActions(List<CodeAction> codeActions) {
        // Null or empty input gives an immutable empty list.
        if (codeActions == null || codeActions.isEmpty()) {
            return Collections.emptyList();
        }
        // Actions with an empty changes map are dropped, and the rest are sorted by their
        // rightmost edit end. orElseThrow throws NoSuchElementException when an action's change
        // lists hold no edits at all.
        List<CodeAction> sortedActions = codeActions.stream()
                .filter(o1 -> !o1.getEdit()
                        .getChanges()
                        .isEmpty())
                .sorted((o1, o2) -> comparePosition(getRightMostEditPoint(o1).orElseThrow(),
                        getRightMostEditPoint(o2).orElseThrow()))
                .collect(Collectors.toList());
        // Greedy selection: keep the first action, then each action whose leftmost start is
        // strictly after the last kept end; touching at the same position counts as overlap. Spans
        // (0,0)-(0,5), (0,5)-(0,8) and (0,6)-(1,0) keep the first and third.
        Position endPoint = null;
        List<CodeAction> nonIntersectActions = new ArrayList<>();
        for (CodeAction codeAction : sortedActions) {
            Position currentEndPoint = getRightMostEditPoint(codeAction).orElseThrow();
            if (endPoint == null) {
                endPoint = currentEndPoint;
                nonIntersectActions.add(codeAction);
            } else if (comparePosition(getLeftMostEditPoint(codeAction).orElseThrow(), endPoint) > 0) {
                nonIntersectActions.add(codeAction);
                endPoint = currentEndPoint;
            }
        }
        return nonIntersectActions;
    }

    /**
     * Earliest start among the action's edits across all uris; empty for a null action or one with
     * no edits.
     */
    public static Optional<Position> getLeftMostEditPoint(CodeAction codeAction) {
        if (codeAction == null) {
            return Optional.empty();
        }
        List<TextEdit> textEdits = new ArrayList<>();
        codeAction.getEdit()
                .getChanges()
                .values()
                .forEach(textEdits::addAll);
        Optional<TextEdit> leftMostEdit = textEdits.stream()
                .min((o1, o2) ->
                        comparePosition(o1.getRange()
                                        .getStart(),
                                o2.getRange()
                                        .getStart()
                        ));
        if (leftMostEdit.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(leftMostEdit.get()
                .getRange()
                .getStart());
    }

    /**
     * Latest end among the action's edits across all uris; empty for a null action or one with no
     * edits.
     */
    public static Optional<Position> getRightMostEditPoint(CodeAction codeAction) {
        if (codeAction == null) {
            return Optional.empty();
        }
        List<TextEdit> textEdits = new ArrayList<>();
        codeAction.getEdit()
                .getChanges()
                .values()
                .forEach(textEdits::addAll);
        Optional<TextEdit> rightMostEdit = textEdits.stream()
                .max((o1, o2) ->
                        comparePosition(o1.getRange()
                                        .getEnd(),
                                o2.getRange()
                                        .getEnd()
                        ));
        if (rightMostEdit.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(rightMostEdit.get()
                .getRange()
                .getEnd());
    }

    /**
     * 比较两个 position,如果pos1 > pos2，则返回 1
     * pos1 == pos2，则返回 0
     * pos1 < pos2，则返回 -1
     */
    public static int comparePosition(Position pos1, Position pos2) {
        // Positions with the same line and character give 0 through lsp4j's equals.
        if (pos1.equals(pos2)) {
            return 0;
        }
        // Returns 1 when pos1 is on a later line, or on the same line at a later or equal
        // character: (2,5) vs (2,3) gives 1, and (1,9) vs (2,0) gives -1.
        if ((pos1.getLine() >= pos2.getLine()) &&
                (pos1.getLine() != pos2.getLine() || pos1.getCharacter() >= pos2.getCharacter())) {
            return 1;
        }
        return -1;
    }

    /**
     * Returns the line difference only: positive, zero or negative, ignoring characters.
     */
    public static int comparePositionLine(Position pos1, Position pos2) {
        return pos1.getLine() - pos2.getLine();
    }
}
