/*
 * Keeps fix results per document in one static map from uri to a CheckResult list, which all
 * callers share, and answers queries over it. Callers put a document's results, then read code
 * actions, diagnostics or edits back; remove and clear drop entries. getCodeActions matches cached
 * actions to requested diagnostics through diagnosticEquals, which ignores the data field.
 * getNonIntersectTextEdits uses FixUtil.getNonIntersectCodeActions to return edits that don't
 * overlap, ordered from the end of the document backwards.
 */
package com.huawei.fixbot.common.utils;

import com.huawei.fixbot.common.mergekey.CheckResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextEdit;

public class FixitsCache {
    /**
     * Holds each list passed to put as given; a later put for the same uri replaces it.
     */
    private static final Map<String, List<CheckResult>> URI_CODEACTIONS_MAP = new HashMap<>();

    public static void put(String uri, List<CheckResult> codeActions) {
        URI_CODEACTIONS_MAP.put(uri, codeActions);
    }

    public static void remove(String uri) {
        URI_CODEACTIONS_MAP.remove(uri);
    }

    public static List<CodeAction> getCodeActions(String uri, List<Diagnostic> requestDiagnostics) {
        List<CheckResult> allCodeActions = URI_CODEACTIONS_MAP.get(uri);
        // A missing uri or null diagnostics give a new empty list.
        if (allCodeActions == null || requestDiagnostics == null) {
            return new ArrayList<>();
        }

        List<CodeAction> targetCodeActions = new ArrayList<>();
        for (CheckResult result : allCodeActions) {
            CodeAction codeAction = result.getAction();
            // An action matches when any of its diagnostics equals any requested one.
            boolean anyMatched = codeAction.getDiagnostics()
                    .stream()
                    .anyMatch(sourceDiagnostic -> requestDiagnostics.stream()
                            .anyMatch(targetDiagnostic -> diagnosticEquals(sourceDiagnostic, targetDiagnostic)));
            if (anyMatched) {
                targetCodeActions.add(codeAction);
                // The loop stops at the first match, so the result holds at most one action, the
                // earliest in cache order.
                break;
            }
        }
        return targetCodeActions;
    }

    /**
     * Compares every Diagnostic field except data: it copies the source's data into the target,
     * compares, then restores the target's own data, so the target is changed for the length of
     * the call.
     */
    public static boolean diagnosticEquals(Diagnostic source, Diagnostic target) {
        Object data = target.getData();
        target.setData(source.getData());
        boolean isEquals = source.equals(target);
        target.setData(data);
        return isEquals;
    }

    public static Set<String> getKeys() {
        // Returns the map's live key view, which reflects later put, remove and clear calls.
        return URI_CODEACTIONS_MAP.keySet();
    }

    public static List<Diagnostic> getDiagnostics(String uri) {
        // A HashSet drops diagnostics shared by several actions; the returned order is not
        // defined.
        HashSet<Diagnostic> result = new HashSet<>();
        if (URI_CODEACTIONS_MAP.containsKey(uri)) {
            List<CheckResult> codeActions = URI_CODEACTIONS_MAP.get(uri);
            for (CheckResult checkResult : codeActions) {
                CodeAction codeAction = checkResult.getAction();
                result.addAll(codeAction.getDiagnostics());
            }
        }
        return new ArrayList<>(result);
    }

    public static List<CheckResult> get(String uri) {
        // An absent uri yields a fresh empty list that is not stored in the map.
        return URI_CODEACTIONS_MAP.getOrDefault(uri, new ArrayList<>());
    }

    /**
     * 获取缓存中当前uri的CodeAction
     *
     * @param uri doc
     */
    public static List<CodeAction> getCodeActions(String uri) {
        List<CheckResult> results = get(uri);
        List<CodeAction> actions = new ArrayList<>();
        results.forEach(result -> actions.add(result.getAction()));
        return actions;
    }

    /**
     * 获取文档中不重叠的 textedit，按照起始位置倒序排序
     */
    public static List<TextEdit> getNonIntersectTextEdits(String uri) {
        List<TextEdit> textEdits = new ArrayList<>();
        List<CodeAction> codeActions = getCodeActions(uri);
        // A uri with no cached actions gives an empty list.
        if (codeActions.size() == 0) {
            return textEdits;
        }
        List<CodeAction> nonIntersectActions = FixUtil.getNonIntersectCodeActions(codeActions);
        for (CodeAction codeAction : nonIntersectActions) {
            codeAction.getEdit()
                    .getChanges()
                    .values()
                    .forEach(textEdits::addAll);
        }
        // The negated comparison sorts by start in descending order, so edits can be applied from
        // the document's end backwards without shifting the positions of those still to come.
        return textEdits.stream()
                .sorted((o1, o2) ->
                        -FixUtil.comparePosition(o1.getRange()
                                        .getStart(),
                                o2.getRange()
                                        .getStart()
                        ))
                .collect(Collectors.toList());
    }

    /**
     * 比较两个 textEdit 在文档的顺序
     * 如果 end1.line < start2.line || end1.line == start2.line && end1.character <= start2.character，则返回 -1
     * 如果 end1.line == start2.line 且 end1.character > start2.character，则返回 0
     * 如果 start1.line > end2.line || start1.line == end2.line && start1.character >= end2.character, 则返回 1
     * 否则返回 0
     */
    private static int compareTextEdit(TextEdit textEdit1, TextEdit textEdit2) {
        // Returns -1 when edit1 ends at or before edit2's start, 1 when edit1 starts at or after
        // edit2's end, and 0 otherwise. (0,0)-(0,3) vs (0,3)-(0,5) gives -1, and (2,0)-(2,4) vs
        // (0,0)-(1,0) gives 1.
        Position end1 = textEdit1.getRange()
                .getEnd();
        Position start2 = textEdit2.getRange()
                .getStart();
        if (end1.getLine() < start2.getLine()) {
            return -1;
        }
        if (end1.getLine() == start2.getLine()) {
            if (end1.getCharacter() <= start2.getCharacter()) {
                return -1;
            }
            return 0;
        }
        Position start1 = textEdit1.getRange()
                .getStart();
        Position end2 = textEdit2.getRange()
                .getEnd();
        if (start1.getLine() > end2.getLine()) {
            return 1;
        }
        if (start1.getLine() == end2.getLine()) {
            if (start1.getCharacter() >= end2.getCharacter()) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Builds a list in descending document order by insertion. Each edit scans from the tail (the
     * earliest edit) toward the head, moving its insert point before each element it comes after,
     * and stops at one it comes before. An edit that overlaps the first element it meets gets no
     * insert point and is dropped.
     */
    private static LinkedList<TextEdit> filteAndSortedTextEdits(List<TextEdit> textEdits) {
        LinkedList<TextEdit> sortedAndFiltedList = new LinkedList<>();
        // Zero or one edit is returned as is, in a new list.
        if (textEdits.size() <= 1) {
            sortedAndFiltedList.addAll(textEdits);
            return sortedAndFiltedList;
        }
        sortedAndFiltedList.add(textEdits.get(0));
        for (int i = 1; i < textEdits.size(); i++) {
            int target = -1;
            for (int index = sortedAndFiltedList.size() - 1; index >= 0; index--) {
                int compare = compareTextEdit(textEdits.get(i), sortedAndFiltedList.get(index));
                if (compare == 1) {
                    target = index;
                } else if (compare == 0) {
                    break;
                } else if (compare == -1) {
                    target = index + 1;
                    break;
                }
            }
            if (target != -1) {
                sortedAndFiltedList.add(target, textEdits.get(i));
            }
        }
        return sortedAndFiltedList;
    }

    /**
     * Empties the cache for every uri.
     */
    public static void clear() {
        URI_CODEACTIONS_MAP.clear();
    }
}
