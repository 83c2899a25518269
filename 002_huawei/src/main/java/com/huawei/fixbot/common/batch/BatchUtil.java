/*
 * Fixes warnings in a file by repeating rounds of check, select and apply. Each round checks the
 * current text, keeps the code actions that canBatchFix accepts, reduces them to ones that do not
 * overlap and applies their edits to produce the next text. Rounds stop when nothing fixable is
 * left, after 10 rounds, after 30 seconds, or when an apply fails. doBatchFixWithStat works on the
 * whole file and returns a single replace-all edit plus a BatchFixStat from the first and last
 * check. batchFixInRangeWithStat only acts on warnings touching a range, keeps only edits inside
 * it, and returns the new text for that range with the warnings still in it.
 */
package com.huawei.fixbot.common.batch;

import com.huawei.fixbot.common.exception.FixBotException;
import com.huawei.fixbot.common.lsp.BaseTextDocumentService;
import com.huawei.fixbot.common.mergekey.CheckResult;
import com.huawei.fixbot.common.scheduler.task.FileCheckTask;
import com.huawei.fixbot.common.utils.CodeActionUtils;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.FixUtil;
import com.huawei.fixbot.common.utils.LspUtil;
import com.huawei.fixbot.common.utils.Tuple2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;

public class BatchUtil {
    /**
     * Cap on fix rounds in both loops. A round counts only when its apply step succeeds.
     */
    private static final int MAX_ITERATION = 10;

    /**
     * Time budget in milliseconds. It is checked only at the start of a round, so a round that
     * starts just under it can still run past it.
     */
    private static final int MAX_TIME_MS = 30000;

    private static final Logger LOGGER = LogManager.getLogger(BatchUtil.class);
    /**
     * 不允许 batchfix 的 rule 列表
     */
    private static final Set<String> NO_BATCHFIX_RULES =
            Set.of(
                    "C_RULE_ID_KR_STYLE",
                    "CPP_RULE_ID_NO_USE_CHAR_STAR");

    /**
     * Errors are caught in batchFixWithStat, so a failure arrives here as an empty result, and
     * getEdit then returns an empty list.
     */
    public static List<TextEdit> batchFix(BaseTextDocumentService service, String uri) throws IOException,
            FixBotException {
        BatchFixResult batchFixResult = batchFixWithStat(service, uri);
        return batchFixResult.getEdit();
    }

    /**
     * On an IOException or FixBotException the error is logged and an empty BatchFixResult is
     * returned. Its getStats is then null, and that is the only way to tell it apart from a run
     * that fixed nothing.
     */
    public static BatchFixResult batchFixWithStat(BaseTextDocumentService service, String uri) {
        try {
            return doBatchFixWithStat(service, uri);
        } catch (IOException | FixBotException e) {
            LOGGER.error(e);
            return new BatchFixResult();
        }
    }

    /**
     * 批量修复 同时统计每个修复的类型 如果存在冲突的修复，取其中之一安全修复。
     *
     * @param service LSP服务端入口类
     * @param uri     待修复文件
     * @return 批量修复结果 以changes形式返回 所有修复的告警
     * @throws IOException    IO异常
     * @throws FixBotException 批量修复中出现修复或格式化问题
     */
    public static BatchFixResult doBatchFixWithStat(BaseTextDocumentService service, String uri)
            throws IOException, FixBotException {
        // The content read here is kept unchanged so that the final edit spans the whole file as
        // it was before the first round.
        String originalContent = FileUtil.getUriFileContent(uri);
        String content = originalContent;
        long startTime = System.currentTimeMillis();
        List<CheckResult> initialCodeActions = Collections.emptyList();
        // This stays null when the loop ends by timeout or the iteration cap. The final content is
        // then checked once more after the loop.
        List<CheckResult> finalCodeActions = null;
        // 所有修复的告警
        List<CodeAction> allFixedActions = new ArrayList<>();
        int iterations = 0;
        // content carries each round's output into the next check, so later rounds see warnings
        // that appear or stay after earlier fixes.
        while (iterations < MAX_ITERATION) {
            long curTime = System.currentTimeMillis() - startTime;
            LOGGER.info("Starting iteration {} after {} ms", iterations, curTime);
            if (curTime > MAX_TIME_MS) {
                LOGGER.info("Timeout at iteration {}", iterations);
                break;
            }
            FileCheckTask fileCheckTask = new FileCheckTask(uri, content);
            List<CheckResult> codeActions = service.getFileCheckResultWithMergeKey(fileCheckTask);
            List<CodeAction> fixableCodeActions = new ArrayList<>();
            // The lambda below needs an effectively final copy, because content is reassigned in
            // every round.
            String currentContent = content;
            codeActions.stream()
                    .filter(result -> canBatchFix(result.getAction(), uri, currentContent))
                    .forEach(result -> fixableCodeActions.add(result.getAction()));
            long hasFixCount = fixableCodeActions.size();
            LOGGER.info("iteration {}: {} Diags, {} fixable", iterations, codeActions.size(), hasFixCount);
            // The first round's results form the before side of the statistics and of the log
            // below.
            if (iterations == 0) {
                initialCodeActions = codeActions;
            }
            // Nothing fixable remains, so this round's check is already the final state and no
            // extra check is needed after the loop.
            if (hasFixCount == 0) {
                finalCodeActions = codeActions;
                break;
            }
            // Actions dropped here because they overlap are not lost for good. The next round
            // checks the new content and may offer them again.
            List<CodeAction> nonIntersectActions = FixUtil.getNonIntersectCodeActions(fixableCodeActions);
            LOGGER.info("iteration {} will apply {} fixes", iterations, nonIntersectActions.size());
            // This counts actions attempted, which can differ from warnings actually removed. The
            // log below reports both.
            allFixedActions.addAll(nonIntersectActions);
            List<TextEdit> textEdits = new ArrayList<>();
            // The edits of every document entry in each action are put into one list applied to
            // this single file's content.
            for (CodeAction codeAction : nonIntersectActions) {
                codeAction.getEdit().getChanges().values().forEach(textEdits::addAll);
            }
            try {
                // 执行修复后执行格式化
                content = FixUtil.applyNonIntersectTextEdits(content, textEdits);
                iterations++;
            } catch (FixBotException e) {
                LOGGER.error(e);
                finalCodeActions = codeActions;
                break;
            }
        }
        if (finalCodeActions == null) {
            finalCodeActions = service.getFileCheckResultWithMergeKey(new FileCheckTask(uri, content));
        }
        LOGGER.info(
                "Batch fixed {} alerts in total, {} in actual({} -> {})",
                allFixedActions.size(),
                initialCodeActions.size() - finalCodeActions.size(),
                initialCodeActions.size(),
                finalCodeActions.size());
        // The whole original text is replaced by the final text in one edit, whatever the number
        // of rounds.
        TextEdit edit = getDocumentReplacement(originalContent, content);
        CodeAction mergedAction = getDocumentReplacementCodeAction(uri, edit);
        // 统计修复规则
        BatchFixStat fixedRuleStats = new BatchFixStat(initialCodeActions, finalCodeActions);
        LOGGER.info(
                "finished batch fix after {} ms, reporting {} warnings fixed",
                System.currentTimeMillis() - startTime,
                fixedRuleStats.getFixedCodeActions().size());
        return new BatchFixResult(mergedAction, fixedRuleStats);
    }

    /**
     * 判断该codeaction是否可以在范围内修，任一告警与该范围相交即为true
     *
     * @param range      范围
     * @param codeAction 等待修复的修复方案
     * @return true :  该修复在可修复范围内
     */
    public static boolean isInRange(Range range, @Nonnull CodeAction codeAction) {
        // A null range puts no limit on the fix, so every action passes.
        if (range == null) {
            LOGGER.warn("postProcessRange is empty");
            return true;
        }

        List<Diagnostic> diagnostics = codeAction.getDiagnostics();
        // Without diagnostics there is nothing to place against the range, so such an action is
        // kept out.
        if (diagnostics == null || diagnostics.isEmpty()) {
            return false;
        }
        // 判断该codeaction是否在postProcessRange范围内
        return diagnostics.stream().anyMatch(diagnostic -> LspUtil.isIntersected(diagnostic.getRange(), range));
    }

    /**
     * Range内不允许范围外的codeaction  目前是textedit级别的
     *
     * @param range    范围
     * @param textEdit 等待修复的codeaction
     * @return true: 在允许范围内false：要么不可修复或者超过边界
     */
    public static boolean isTextEditInRange(@Nonnull Range range, @Nonnull TextEdit textEdit) {
        Range fixRange = textEdit.getRange();
        // An edit without a range cannot be placed and is rejected.
        if (fixRange == null) {
            return false;
        } else {
            // The edit passes only if LspUtil.isSub accepts its range against the target range.
            return LspUtil.isSub(fixRange, range);
        }
    }

    /**
     * 执行批量修复 并且返回最终的TextEdit/Stat,不包括服务器的格式化处理
     *
     * @param service  LSP文本服务端
     * @param uri      range文件
     * @param latestContent   最新文件内容,包括服务端产生的修改
     * @param range    待处理的range,默认在文件的完整内容内
     * @return Pair<左边TextEdit:执行批量修复的待修复内容 右边Stats:修复的codeaction>
     */
    public static Tuple2<TextEdit, List<CodeAction>> batchFixInRangeWithStat(
            BaseTextDocumentService service, String uri, String latestContent, Range range)
            throws IOException, FixBotException {
        // Uses the platform line separator for the text it rebuilds.
        return batchFixInRangeWithStat(service, uri, latestContent, range, System.lineSeparator());
    }

    /**
     * 执行批量修复 并且返回最终的TextEdit/Stat,不包括服务器的格式化处理
     *
     * @param service       LSP文本服务端
     * @param uri           range文件
     * @param latestContent 传入文件的最新内容
     * @param range         待处理的range,默认在文件的完整内容内
     * @param lineSeperator 行分隔符
     * @return Pair<左边TextEdit:执行批量修复的待修复内容 右边Stats:修复的codeaction>
     */
    public static Tuple2<TextEdit, List<CodeAction>> batchFixInRangeWithStat(
            BaseTextDocumentService service, String uri, String latestContent, Range range, String lineSeperator)
            throws IOException, FixBotException {
        // The left side holds the current content and the right side the range returned by the
        // apply step, which each round filters against and the final cut uses.
        Tuple2<String, Range> tuple2 = new Tuple2<>(latestContent, range);
        long startTime = System.currentTimeMillis();
        List<CheckResult> initialCodeActions = Collections.emptyList();
        // Stays empty when the loop ends by timeout or by the round cap. It is used only in the
        // log line after the loop.
        List<CheckResult> finalCodeActions = Collections.emptyList();
        List<CodeAction> allFixedActions = new ArrayList<>();

        // The full content is logged at the start and after every successful round.
        LOGGER.info("\n{}", tuple2.left);
        int iterations = 0;
        while (iterations < MAX_ITERATION) {
            long curTime = System.currentTimeMillis() - startTime;
            LOGGER.info("Starting iteration {} after {} ms", iterations, curTime);
            if (curTime > MAX_TIME_MS) {
                LOGGER.info("Timeout at iteration {}", iterations);
                break;
            }
            FileCheckTask fileCheckTask = new FileCheckTask(uri, tuple2.left);
            List<CheckResult> codeActions = service.getFileCheckResultWithMergeKey(fileCheckTask);
            // 筛选出所有可以修复的告警
            List<CodeAction> fixableCodeActions = new ArrayList<>();
            String currentContent = tuple2.left;
            // The range is read from the tuple in every round because the apply step returns a
            // range adjusted for lines the fixes added or removed.
            Range currentRange = tuple2.right;
            codeActions.stream()
                    .filter(result -> canBatchFix(result.getAction(), uri, currentContent))
                    .forEach(result -> fixableCodeActions.add(result.getAction()));
            // 筛选出可以修复的告警中在范围内的告警
            List<CodeAction> inRangeFixableCodeActions = fixableCodeActions.stream()
                    .filter(codeAction -> isInRange(currentRange, codeAction)).collect(Collectors.toList());
            long hasFixCount = inRangeFixableCodeActions.size();
            LOGGER.info("iteration {}: {} Diags, {} fixable", iterations, codeActions.size(), hasFixCount);
            if (iterations == 0) {
                initialCodeActions = codeActions;
            }
            if (hasFixCount == 0) {
                finalCodeActions = codeActions;
                break;
            }
            List<CodeAction> nonIntersectActions = FixUtil.getNonIntersectCodeActions(inRangeFixableCodeActions);

            LOGGER.info("iteration {} will apply {} fixes", iterations, nonIntersectActions.size());
            allFixedActions.addAll(nonIntersectActions);
            // An action whose document entries all hold an edit outside the range adds no edits,
            // yet it is still counted in allFixedActions above.
            List<TextEdit> textEdits = getNonIntersectTextEditsInRange(currentRange, nonIntersectActions);

            try {
                // 执行修复 不执行格式化
                tuple2 = FixUtil.applyNonIntersectTextEditsInRange(tuple2.left, textEdits, currentRange, lineSeperator);
                LOGGER.info("\n{}", tuple2.left);
                iterations++;
            } catch (FixBotException e) {
                LOGGER.error(e);
                finalCodeActions = codeActions;
                break;
            }
        }
        LOGGER.info(
                "Batch fixed {} alerts in total, {} in actual({} -> {})",
                allFixedActions.size(),
                initialCodeActions.size() - finalCodeActions.size(),
                initialCodeActions.size(),
                finalCodeActions.size());


        // 替换目标行最新内容
        String[] lines = tuple2.left.split("\\R", -1);
        // The fixed text is taken between the start and end of the adjusted range, not the
        // caller's range.
        String fixedCode = FixUtil.getContent(lines, tuple2.right.getStart(), tuple2.right.getEnd(), lineSeperator);
        // The edit targets the caller's range, which refers to latestContent. Applying it to that
        // text swaps the old region for the fixed one.
        TextEdit te = new TextEdit(range, fixedCode);

        // 获取范围内剩余的告警 文件级别
        FileCheckTask fileCheckTask = new FileCheckTask(uri, tuple2.left);

        // An effectively final copy is needed for the lambda, because tuple2 was reassigned in the
        // loop.
        Tuple2<String, Range> finalTuple = tuple2;
        // The remaining warnings are filtered by the adjusted range, since their positions refer
        // to the final content.
        List<CodeAction> fileCheckResult = service.getFileCheckResult(fileCheckTask)
                .stream()
                .filter(codeAction -> isInRange(finalTuple.right, codeAction))
                .collect(Collectors.toList());

        LOGGER.info("finished batch fix after {} ms", System.currentTimeMillis() - startTime);
        return new Tuple2<>(te, fileCheckResult);
    }

    private static List<TextEdit> getNonIntersectTextEditsInRange(@Nonnull Range range,
                                                                  @Nonnull List<CodeAction> codeActions) {
        List<TextEdit> textEditList = new ArrayList<>();
        // For each action, the first document entry in the map's iteration order whose edits all
        // lie in the range is used. Example: with one entry holding an edit inside and one
        // outside, and a second entry wholly inside, only the second entry's edits are taken.
        codeActions.forEach((final CodeAction codeAction) -> {
            WorkspaceEdit edit = codeAction.getEdit();
            if (edit == null || edit.getChanges() == null || edit.getChanges().isEmpty()) {
                return;
            }
            edit.getChanges().entrySet().stream()
                    // 保证此部分不存在任何越界的fix_content
                    .filter(entry -> entry.getValue().stream()
                            .allMatch(textEdit -> isTextEditInRange(range, textEdit)))
                    .findFirst().ifPresent(entry -> textEditList.addAll(entry.getValue()));

        });
        return textEditList;
    }

    private static boolean hasFix(CodeAction action) {
        // True only when the action has a workspace edit with at least one document entry.
        return !(action.getEdit() == null || action.getEdit().getChanges() == null
                || action.getEdit().getChanges().isEmpty());
    }

    private static boolean canBatchFix(CodeAction action, String uri, String fileContent) {
        if (!hasFix(action)) {
            return false;
        }

        // 不允许 batchfix 的规则
        if (action.getDiagnostics() != null && !action.getDiagnostics().isEmpty()
                && action.getDiagnostics().stream().anyMatch(BatchUtil::isNoBatchFix)) {
            LOGGER.debug("bad fix rule:{}", action);
            return false;
        }

        // Lines are split here so FixUtil.isIdenticalCodeAction can compare the fix with the text
        // of the current round.
        String[] lines = fileContent.split("\\R", -1);
        // 判断是否修复的行内容是否一致 remove and add one line
        if (FixUtil.isIdenticalCodeAction(action, uri, lines)) {
            LOGGER.warn("identical fix detected, rule is {}", CodeActionUtils.getRuleNameFromCodeAction(action));
            return false;
        }

        // 判断fix_content是否相交
        List<TextEdit> textEdits = new ArrayList<>();
        // Edits of all document entries are pooled and checked together.
        action.getEdit().getChanges().values().forEach(textEdits::addAll);
        // Edits are sorted by start. Each start must not come before the previous edit's end.
        // Example: 0:0–0:5 then 0:3–0:8 gives 0:5 > 0:3 and is rejected. 0:0–0:5 then 0:5–0:8
        // compares equal and passes.
        List<TextEdit> sorted =
                textEdits.stream().sorted((o1, o2) ->
                        FixUtil.comparePosition(o1.getRange().getStart(), o2.getRange().getStart())).collect(Collectors.toList());
        Position curPos = null;
        for (TextEdit edit : sorted) {
            Position startPos = edit.getRange().getStart();
            if (curPos != null) {
                if (FixUtil.comparePosition(curPos, startPos) > 0) {
                    LOGGER.warn("codeaction is not fixable:{}", action);
                    return false;
                }
            }
            curPos = edit.getRange().getEnd();
        }
        return true;
    }

    public static CodeAction getDocumentReplacementCodeAction(String uri, TextEdit edit) {
        CodeAction action = new CodeAction();
        // Wraps the edit as a single-document workspace edit. Map.of rejects a null uri with an
        // exception.
        action.setEdit(new WorkspaceEdit(Map.of(uri, Collections.singletonList(edit))));
        return action;
    }

    public static CodeAction getDocumentReplacementCodeAction(String uri, String newContent) throws IOException {
        // The base text is read from the file, so newContent is measured against what is on disk
        // rather than any unsaved text.
        String originalContent = FileUtil.getUriFileContent(uri);
        TextEdit edit = getDocumentReplacement(originalContent, newContent);
        return getDocumentReplacementCodeAction(uri, edit);
    }

    public static TextEdit getDocumentReplacement(String originalContent, String newContent) {
        // Uses the platform line separator to normalise the new content.
        return getDocumentReplacement(originalContent, newContent, System.lineSeparator());
    }

    /**
     * 获取文件替换时的textEdit
     *
     * @param originalContent 原始文件内容
     * @param newContent      新文件内容
     * @param lineSeparator   行分隔符
     * @return 文件替换时的修改
     */
    public static TextEdit getDocumentReplacement(String originalContent,
                                                  String newContent,
                                                  String lineSeparator) {
        // 将所有换行符统一替换为指定的行分隔符
        newContent = newContent.replaceAll("\\R", lineSeparator);
        // The -1 limit makes the end position cover a trailing newline. Example: "a\nbc\n" splits
        // into ["a","bc",""], so lastRow is 2 and lastCol is 0, giving range 0:0–2:0. An empty
        // original gives 0:0–0:0.
        String[] lines = originalContent.split("\\R", -1);
        int lastRow = lines.length - 1;
        int lastCol = lines[lastRow].length();
        return new TextEdit(new Range(new Position(0, 0), new Position(lastRow, lastCol)), newContent);
    }

    /**
     * 判断 diag 是否是不参与 batchfix 的告警
     *
     * @param diag 待检查的告警
     * @return true 如果是 false 如果不是
     */
    private static boolean isNoBatchFix(Diagnostic diag) {
        // Only string codes are looked up. A diagnostic with a numeric code or no code is never
        // excluded.
        return diag.getCode() != null && diag.getCode().getLeft() != null
                && NO_BATCHFIX_RULES.contains(diag.getCode().getLeft());
    }

    private static int getFixCount(CodeAction action) {
        if (action.getEdit() == null || action.getEdit().getChanges() == null) {
            return 0;
        }
        return action.getEdit().getChanges().size();
    }
}
