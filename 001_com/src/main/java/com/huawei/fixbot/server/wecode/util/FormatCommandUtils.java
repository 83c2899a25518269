package com.huawei.fixbot.server.wecode.util;

import com.huawei.fixbot.server.codearts.lsp.rpcVo.RangeReFormateVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * Builds the code actions that fix layout warnings by running clang-format, either on the lines of
 * the warnings ("textDocument/rangeReformatWithStat") or on the whole file
 * ("textDocument/reformatWithStat").
 */
public class FormatCommandUtils {
    /**
     * Rules whose warnings clang-format removes with the generated .clang-format: brace style, line
     * length, pointer alignment and braced-list spacing (the options ClangformatUtils sets from these
     * rules), and indentation.
     */
    private static final Set<String> FORMATABLE_RULES = Set.of(
            "C_RULE_ID_KR_STYLE",
            "C_RULE_ID_LINE_LENGTH",
            "C_RULE_ID_POINTER_DECLARE_FOLLOW_NAME",
            "C_RULE_ID_HORIZON_SPACE_SHIELD",
            "C_RULE_ID_INDENT_CHECK",
            "C_RULE_ID_SWITCH_INDENTATION");

    private static final String RANGE_REFORMAT_COMMAND = "textDocument/rangeReformatWithStat";

    private static final String FILE_REFORMAT_COMMAND = "textDocument/reformatWithStat";

    private FormatCommandUtils() {
    }

    /**
     * 获取可以通过格式化修复的诊断
     *
     * @param codeActions 检查结果
     * @return 诊断列表, 同一诊断只出现一次
     */
    public static List<Diagnostic> getFormatableDiags(List<CodeAction> codeActions) {
        Set<Diagnostic> result = new LinkedHashSet<>();
        for (CodeAction codeAction : codeActions) {
            if (codeAction.getDiagnostics() == null) {
                continue;
            }
            for (Diagnostic diagnostic : codeAction.getDiagnostics()) {
                if (diagnostic.getCode() != null && diagnostic.getCode().isLeft()
                        && FORMATABLE_RULES.contains(diagnostic.getCode().getLeft())) {
                    result.add(diagnostic);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * 为每个有诊断的行生成一个格式化该行的codeAction
     *
     * @param uri         文件uri
     * @param diagnostics 可格式化的诊断
     * @return codeAction列表, 按行号升序
     */
    public static List<CodeAction> makeSingleLineFixCommand(String uri, List<Diagnostic> diagnostics) {
        Map<Integer, List<Diagnostic>> lineToDiags = new LinkedHashMap<>();
        diagnostics.stream()
                .sorted((d1, d2) -> Integer.compare(d1.getRange().getStart().getLine(),
                        d2.getRange().getStart().getLine()))
                .forEach(diagnostic -> lineToDiags
                        .computeIfAbsent(diagnostic.getRange().getStart().getLine(), k -> new ArrayList<>())
                        .add(diagnostic));
        List<CodeAction> codeActions = new ArrayList<>();
        lineToDiags.forEach((line, diags) -> {
            RangeReFormateVo vo = new RangeReFormateVo();
            vo.setUri(uri);
            // LSP lines are 0-based, clang-format --lines is 1-based
            vo.setStartLine(line + 1);
            vo.setEndLine(line + 1);
            String title = "Format line " + (line + 1);
            codeActions.add(makeCommandAction(title, diags,
                    new Command(title, RANGE_REFORMAT_COMMAND, Collections.singletonList(vo))));
        });
        return codeActions;
    }

    /**
     * 生成格式化整个文件的codeAction
     *
     * @param uri         文件uri
     * @param diagnostics 可格式化的诊断
     * @return codeAction
     */
    public static CodeAction makeFileFixCommand(String uri, List<Diagnostic> diagnostics) {
        String title = "Format file";
        return makeCommandAction(title, new ArrayList<>(diagnostics),
                new Command(title, FILE_REFORMAT_COMMAND, Collections.singletonList(uri)));
    }

    /**
     * The edit holds no changes, so batch fixes pass over these actions and only the command runs.
     */
    private static CodeAction makeCommandAction(String title, List<Diagnostic> diagnostics, Command command) {
        CodeAction codeAction = new CodeAction(title);
        codeAction.setKind(CodeActionKind.QuickFix);
        codeAction.setDiagnostics(diagnostics);
        codeAction.setEdit(new WorkspaceEdit(new HashMap<>()));
        codeAction.setCommand(command);
        return codeAction;
    }
}
