/*
 * Checks leading indentation on the lines returned by CxxCodeUtils.removeBlockComment. A line is
 * reported when its leading whitespace does not start with a tab, or when that whitespace holds
 * eight or more non-tab whitespace characters. checkIndent decides which lines are tested,
 * checktabindentation tests each one, and addViolationItem keeps one report per line in errLines,
 * which check clears per file.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kernel规范8:kernel、sensorhub使用TAB（8字符宽）缩进，其它参考该规范的使用4空格缩进
 */
public class KernelIndentationChecker extends CxxGenericDefectFixer {
    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(KernelIndentationChecker.class);

    /**
     * Line numbers already reported in the current file.
     */
    private Set<Integer> errLines = new HashSet<>();

    /**
     * check defect.
     * <p>
     * kernel rule 8:
     * kernel、sensorhub使用TAB（8字符宽）缩进，其它参考该规范的使用4空格缩进
     *
     * @param fileModel the file model.
     */
    private void check(final CxxFileModel fileModel) {
        errLines.clear();
        checkIndent(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
    }

    /**
     * check indent.
     *
     * @param fileCode candidate file code
     * @param root translation unit of the file
     */
    private void checkIndent(String fileCode, IASTTranslationUnit root) {
        String[] codes = CxxCodeUtils.removeBlockComment(fileCode, root, "");
        // Inputs of fewer than three lines are not checked at all. The first line is never tested,
        // because the loop starts at index 1.
        if (codes.length < 3) {
            return;
        }
        String prevLine = codes[0];
        // True when the last tested line ended with '"'. A next line starting with '"' is then
        // treated as part of the same concatenated literal and skipped, and the flag is refreshed
        // so a whole chain of such lines is skipped.
        boolean prevEndWithDQuote = prevLine.trim().endsWith("\"");
        boolean forStart = false;
        int forLeftBracket = 0, forRightBracket = 0;
        for (int lineNo = 1; lineNo < codes.length; lineNo++) {
            String lineCode = codes[lineNo];
            // Skips lines that are empty, whitespace only, or whitespace followed by one
            // backslash.
            if (lineCode.isEmpty() || lineCode.matches("\\s*\\\\?")) {
                continue;
            }

            if (prevEndWithDQuote && lineCode.trim().startsWith("\"")) {
                prevEndWithDQuote = CxxCodeUtils.endsWith(lineCode, "\"");
                continue;
            }
            // Parentheses are counted on text with string literals removed. The "for" line itself
            // is still tested below. While the counts differ, following lines are skipped until
            // one balances them, and that balancing line is skipped too. Example: "\tfor (i = 0;"
            // leaves the count at 1 to 0, then "\t     i++) {" balances it and is skipped.
            if (lineCode.trim().startsWith("for")) {
                forLeftBracket += CxxCodeUtils.getCharCnt(CodeUtils.removeStrLiteral(lineCode), '(');
                forRightBracket += CxxCodeUtils.getCharCnt(CodeUtils.removeStrLiteral(lineCode), ')');
                if (forLeftBracket != forRightBracket) {
                    forStart = true;
                } else {
                    forStart = false;
                    forLeftBracket = 0;
                    forRightBracket = 0;
                }
            } else if (forStart) {
                forLeftBracket += CxxCodeUtils.getCharCnt(CodeUtils.removeStrLiteral(lineCode), '(');
                forRightBracket += CxxCodeUtils.getCharCnt(CodeUtils.removeStrLiteral(lineCode), ')');
                if (forLeftBracket != forRightBracket) {
                    continue;
                } else {
                    forStart = false;
                    forLeftBracket = 0;
                    forRightBracket = 0;
                    continue;
                }
            }
            checktabindentation(lineNo + 1, lineCode);
            prevLine = lineCode;
            prevEndWithDQuote = CxxCodeUtils.endsWith(lineCode, "\"");
        }
    }

    /**
     * Scans whitespace up to the first other character. "    x" starts with a space and gets the
     * tab message. "\t        x" counts eight spaces after the tab and gets the eight-blank
     * message. A line starting with code gets neither.
     */
    private void checktabindentation(int lineNo, String value) {
        int spaceCount = 0;
        //排除空值
        if (value == null || value.isEmpty()) {
            return;
        }
        char[] arr = value.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            if (Character.isWhitespace(arr[i])) {
                if (arr[0] != '\t') {
                    //行首缩进必须使用Tab
                    addViolationItem(lineNo, " (Should use the Tab character to indent)");
                } else if (arr[i] != '\t') {
                    //非Tab空白字符按空格累积
                    spaceCount++;
                }
                continue;
            }
            if (spaceCount >= 8) {
                addViolationItem(lineNo, " (Blank space should not more than eight)");
            }
            break;
        }
    }

    /**
     * Only the first message for a line is kept. A non-empty extra is appended to the description.
     */
    private void addViolationItem(int lineNo, final String extra) {
        if (errLines.contains(lineNo)) {
            return;
        }
        errLines.add(lineNo);
        String defectMsg;
        if (extra == null || extra.isEmpty()) {
            //不带附加信息
            defectMsg = this.getFixerInfo().getDescription();
            saveDefectInstance(lineNo, defectMsg);
        } else {
            //带附加信息
            defectMsg = this.getFixerInfo().getDescription() + extra;
            saveDefectInstance(lineNo, defectMsg);
        }

    }

    /**
     * entry function.
     *
     * @param fileModel file model to be checked.
     * @return defect instances.
     * @throws CodeBotRuntimeException runtime exception
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(final CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        this.check(fileModel);
        return this.getCurrentFileDefectInstances();
    }

    /**
     * get fixer information of defect type and description.
     *
     * @return fixer information
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_KERNEL_INDENTATION_STYLE;
            info.description = "kernel规范8:kernel、sensorhub使用TAB（8字符宽）缩进，其它参考该规范的使用4空格缩进";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
