package com.huawei.codebot.analyzer.cxx.maple;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * Maple check indent.
 */
public class IndentCheckerMaple extends CxxGenericDefectFixer {
    /**
     * Before the line break, if the end is one of the characters or characters in
     * the string, the line does not detect compliance.
     */
    private static String skipPrevPattern = "^.*[,=><\\(\\|&\\+\\*\\-/\\?%\\[]\\s*\\\\?$";

    /**
     * In current line, if it starts with one of the characters in the string,
     * the line does not detect compliance. Label statements (xxx:) and empty
     * continuation lines are skipped as well.
     */
    private static String skipCurPattern = "^\\s*[,=><\\|&\\+\\-\\*/:\\?%!\\[]"
        + ".*$|^\\s*\\w+\\s*:\\s*$|^\\s*\\\\?$";

    /** Lines already reported. */
    private Set<Integer> errLines = new HashSet<>();

    /**
     * Checks that each code line's leading whitespace count is even. It skips continuation lines,
     * labels, string concatenations and the inner lines of a multi-line for header. Files with
     * fewer than three lines are not checked.
     */
    private void checkIndent(String fileCode, IASTTranslationUnit root) {
        String[] codes = CxxCodeUtils.removeComment(fileCode, root, "");
        if (codes.length < 3) {
            return;
        }
        // The first line only seeds prevLine and is never checked itself.
        String prevLine = codes[0];
        boolean prevEndWithDQuote = prevLine.trim().endsWith("\"");
        boolean forStart = false;
        int forLeftBracket = 0;
        int forRightBracket = 0;
        int lineNo = 1;
        for (; lineNo < codes.length; lineNo++) {
            String lineCode = codes[lineNo];
            // Blank lines and lone backslashes are skipped without becoming prevLine, so a
            // continuation still applies across them.
            if (lineCode.isEmpty() || lineCode.matches("\\s*\\\\?")) {
                continue;
            }
            // First category: if the end of the previous line matches skipPrevPattern, skip the indentation check of
            // the current line
            if (prevLine.matches(skipPrevPattern)) {
                if (forStart) {
                    forLeftBracket += CxxCodeUtils.getCharCnt(CxxCodeUtils.removeStrLiteral(lineCode), '(');
                    forRightBracket += CxxCodeUtils.getCharCnt(CxxCodeUtils.removeStrLiteral(lineCode), ')');
                    if (forLeftBracket == forRightBracket) {
                        forStart = false;
                        forLeftBracket = 0;
                        forRightBracket = 0;
                    }
                }
                prevLine = lineCode;
                prevEndWithDQuote = CxxCodeUtils.endsWith(lineCode, "\"");
                continue;
            }
            // Second category: current line matches skipCurPattern
            if (lineCode.matches(skipCurPattern)) {
                prevLine = lineCode;
                prevEndWithDQuote = CxxCodeUtils.endsWith(lineCode, "\"");
                continue;
            }
            // Third category: previous line ends with double quotes and current line starts with double quotes
            if (prevEndWithDQuote && lineCode.trim().startsWith("\"")) {
                prevLine = lineCode;
                prevEndWithDQuote = CxxCodeUtils.endsWith(lineCode, "\"");
                continue;
            }
            // Fourth category: for (int x, y, z; ...) contents of brackets.
            // Determine if it is the beginning of the for statement.
            if (lineCode.trim().startsWith("for")) {
                // Parentheses are counted outside string literals and summed across lines until
                // they balance. The for line itself still gets its indentation checked.
                forLeftBracket += CxxCodeUtils.getCharCnt(CxxCodeUtils.removeStrLiteral(lineCode), '(');
                forRightBracket += CxxCodeUtils.getCharCnt(CxxCodeUtils.removeStrLiteral(lineCode), ')');
                if (forLeftBracket != forRightBracket) {
                    forStart = true;
                } else {
                    forStart = false;
                    forLeftBracket = 0;
                    forRightBracket = 0;
                }
            } else if (forStart) {
                // Lines inside an unbalanced for header are skipped, including the line that
                // closes it, and then the counters reset.
                forLeftBracket += CxxCodeUtils.getCharCnt(CxxCodeUtils.removeStrLiteral(lineCode), '(');
                forRightBracket += CxxCodeUtils.getCharCnt(CxxCodeUtils.removeStrLiteral(lineCode), ')');
                if (forLeftBracket != forRightBracket) {
                    continue;
                } else {
                    forStart = false;
                    forLeftBracket = 0;
                    forRightBracket = 0;
                    continue;
                }
            }
            // Check the indentation size of a row
            int spaceCnt = getSpaceCnt(lineNo + 1, lineCode);
            // For example, 4 leading spaces pass and 3 are reported.
            if (spaceCnt % 2 != 0) {
                addViolationItem(lineNo + 1);
            }
            prevLine = lineCode;
            prevEndWithDQuote = CxxCodeUtils.endsWith(lineCode, "\"");
        }
    }

    /**
     * Efficient indentation: Use Spaces to indent and indent two spaces at a time.
     *
     * @param lineNo
     *            The line number in which the space is located.
     * @param value
     *            String containing spaces.
     * @return Number of spaces.
     */
    private int getSpaceCnt(int lineNo, String value) {
        // Counts leading whitespace. A tab counts as one and also reports the line with a tab
        // note.
        int cnt = 0;
        if (value == null || value.isEmpty()) {
            return cnt;
        }
        char[] arr = value.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            if (!Character.isWhitespace(arr[i])) {
                break;
            }
            if (arr[i] == '\t') {
                addViolationItem(lineNo, " (Include tab)");
            }
            cnt++;
        }
        return cnt;
    }

    private void addViolationItem(int lineNo) {
        addViolationItem(lineNo, null);
    }

    private void addViolationItem(int lineNo, String extra) {
        // At most one defect is saved per line and the first message wins. A tab report therefore
        // hides a later odd-count report for the same line.
        if (!errLines.contains(lineNo)) {
            errLines.add(lineNo);
            if (extra == null || extra.isEmpty()) {
                String defectMsg = getFixerInfo().getDescription();
                saveDefectInstance(lineNo, defectMsg);
            } else {
                String defectMsg = getFixerInfo().getDescription() + extra;
                saveDefectInstance(lineNo, defectMsg);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // errLines holds one file's reports, so it is cleared before each run.
        errLines.clear();
        checkIndent(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_INDENT_CHECK_MAPLE;
            info.description = "Use spaces to indent and indent two spaces at a time.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
