/*
 * Works out which warnings a batch fix removed by comparing the check results taken before the fix
 * with those taken after it. A before-result counts as fixed only when two things hold. Its merge
 * key must be absent afterwards, and at least one rule named by its diagnostics must have a lower
 * count afterwards than before. getRuleStatMap builds those per-rule counts for both lists.
 * isFixed compares the counts for one action.
 */
package com.huawei.fixbot.common.batch;

import com.huawei.fixbot.common.mergekey.CheckResult;
import com.huawei.fixbot.common.utils.LspUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;

/**
 * 统计批量修复中被修复的告警
 */
public class BatchFixStat {
    private final List<CodeAction> fixedCodeActions;

    public BatchFixStat(List<CodeAction> fixedCodeActions) {
        this.fixedCodeActions = fixedCodeActions;
    }

    /**
     * 构造对象，用于统计前后修复的diff
     *
     * @param before 修复前 LSP拿到的所有已有的告警改动
     * @param after  修复后 LSP拿到的所有已有的告警改动
     */
    public BatchFixStat(List<CheckResult> before, List<CheckResult> after) {
        // 被修复的告警
        fixedCodeActions = new ArrayList<>();
        // With no warnings before the fix, nothing can have been fixed, so the after list is not
        // even read.
        if (before.isEmpty()) {
            return;
        }

        Map<String, Integer> beforeStatMap = getRuleStatMap(before);
        Map<String, Integer> afterStatMap = getRuleStatMap(after);

        // A set of the later merge keys makes each membership test below constant time, instead of
        // a scan of the after list.
        Set<String> mergeKeysAfter = new HashSet<>();
        after.forEach(e -> mergeKeysAfter.add(e.getMergeKey()));

        // 判断被修复的告警
        for (CheckResult e : before) {
            // 如果后一步没有该告警，表明已经被修复
            if (!mergeKeysAfter.contains(e.getMergeKey())) {
                CodeAction action = e.getAction();
                // Example: rule R counted 3 before and 2 after, so an action whose diagnostic
                // names R is reported. If R still counts 3, the vanished merge key is not reported
                // as fixed. Results with no action are never reported.
                if (action != null && isFixed(action, beforeStatMap, afterStatMap)) {
                    fixedCodeActions.add(e.getAction());
                }
            }
        }
    }

    /**
     * 统计每个规则产生的告警
     *
     * @param results 检查结果
     * @return key 规则名称 value 告警个数
     */
    public static Map<String, Integer> getRuleStatMap(List<CheckResult> results) {
        Map<String, Integer> fixedRuleStats = new HashMap<>();
        for (CheckResult res : results) {
            CodeAction action = res.getAction();
            if (action == null) {
                continue;
            }
            // Every diagnostic adds one to its rule, so an action carrying two diagnostics of the
            // same rule adds 2. Diagnostics with no readable code are skipped.
            for (Diagnostic diag : action.getDiagnostics()) {
                Optional<String> ruleName = LspUtil.getCodeFromDiagnostic(diag);
                if (ruleName.isEmpty()) {
                    continue;
                }
                Integer newCount = fixedRuleStats.getOrDefault(ruleName.get(), 0) + 1;
                fixedRuleStats.put(ruleName.get(), newCount);
            }
        }
        return fixedRuleStats;

    }

    /**
     * 判断 diag 是否在修复告警中被修复
     *
     * @param action       修复的告警
     * @param beforeStatMap 修复前的告警统计
     * @param afterStatMap  修复后的告警统计
     * @return true 如果指定规则出现次数统计减少，表明被修复，否则false
     */
    private boolean isFixed(CodeAction action, Map<String, Integer> beforeStatMap, Map<String, Integer> afterStatMap) {
        for (Diagnostic diag : action.getDiagnostics()) {
            Optional<String> ruleName = LspUtil.getCodeFromDiagnostic(diag);
            // A rule missing from a map counts as 0, so a rule gone entirely afterwards (2 > 0)
            // makes the action fixed. One matching diagnostic is enough.
            if (ruleName.isPresent() && beforeStatMap.getOrDefault(ruleName.get(), 0)
                    > afterStatMap.getOrDefault(ruleName.get(), 0)) {
                // 命中统计测减少，则该修复来自于该告警
                return true;
            }
        }
        return false;
    }

    public List<CodeAction> getFixedCodeActions() {
        return fixedCodeActions;
    }
}
