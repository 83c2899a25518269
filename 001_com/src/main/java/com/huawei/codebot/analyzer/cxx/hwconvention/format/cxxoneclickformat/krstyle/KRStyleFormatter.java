/*
 * Moves one reported brace up onto the code line before it. defectInstanceFormatter reads the line
 * number, parent node and file model stored by the checker. It then records deletion of the blank
 * lines between that code line and the brace, and appends " {" plus any trailing comment to the
 * code line. Finally it either deletes the brace line or keeps the statement that followed the
 * brace, re-indented. All edits are recorded through CxxCodeUtils calls on the defect instance.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.krstyle;

import com.huawei.codebot.analyzer.cxx.hwconvention.format.formatutil.CommentProcessUtil;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTNode;

/**
 * C规则2.2/C++规则3.3.1: 使用K&R缩进风格 Formatter
 *
 */
public class KRStyleFormatter {
    /**
     * Group 1 starts at the first non-space character after a leading brace.
     */
    private static final Pattern LEFT_BRACE_PATTERN = Pattern.compile("^\\s*\\{\\s*(\\S+)");

    public DefectInstance defectInstanceFormatter(DefectInstance defectInstance) {
        Integer defectLineNumber = defectInstance.getMainBuggyLineNumber();
        // These flags are set before any check, so the early returns below still leave the defect
        // marked as auto-fixed.
        defectInstance.setFixed(true);
        defectInstance.setMainFixedLineNumber(defectLineNumber);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
        IASTNode parentNode = (IASTNode) defectInstance.getContext().get("parentNode").get(0);
        if (parentNode == null) {
            return defectInstance;
        }
        CxxFileModel fileModel = (CxxFileModel) defectInstance.getContext().get("fileModel").get(0);
        List<String> fileLines = fileModel.getFileLines();
        int defectLineIndex = defectLineNumber - 1;
        String defectLine = fileLines.get(defectLineIndex);
        // The parent's first-line indentation is the base for re-indenting text that followed the
        // brace.
        int indentLen = CxxCodeUtils.calcIndent(fileLines.get(parentNode.getFileLocation().getStartingLineNumber() - 1));
        // 处理空白行缺陷
        int index = defectLineIndex - 1;
        // Walks upward from the line above the brace, recording each blank line and its deletion
        // with 1-based numbers (index + 1).
        while (fileLines.get(index).matches("^\\s*$")) {
            CxxCodeUtils.updateLine(defectInstance, index + 1, fileLines.get(index));
            CxxCodeUtils.deleteLines(defectInstance, index + 1, index + 2);
            index--;
        }
        // 处理注释
        Integer startIndexToFormat = CxxCodeUtils.getPreCodeLineIndex(index, fileLines, fileModel.getLineBreak());
        CxxCodeUtils.updateLine(defectInstance, startIndexToFormat + 1, fileLines.get(startIndexToFormat));
        // 要额外处理预编译语句和正常语句可能出现在一行的情况
        String preCodeLine = CodeUtils.restoreConditionPreCompileStmt(fileLines.get(startIndexToFormat));
        // If the preceding code line is a preprocessor directive, the brace stays in place, though
        // the blank-line deletions already recorded remain.
        if (preCodeLine.trim().startsWith("#")) {
            return defectInstance;
        }
        List<String> result = CommentProcessUtil.getPreCommentPart(preCodeLine);
        String codePart = result.get(0);
        String commentPart = result.get(1).replaceAll("^ *", "");
        // 处理{构成的缺陷
        if (CxxCodeUtils.regexSearch("^\\s*\\{\\s*$", defectLine)) {
            // Example: code "if (a)" with comment "// c" becomes "if (a) { // c"; without a
            // comment, trailing spaces are trimmed to "if (a) {". The lone brace line is then
            // deleted.
            String fixedLine = (codePart.replaceAll(" *$", "") + " { " + commentPart).replaceAll(" *$", "");
            CxxCodeUtils.updateLine(defectInstance, startIndexToFormat + 1, fixedLine);
            CxxCodeUtils.deleteLines(defectInstance, defectLineNumber, defectLineNumber + 1);
        } else if (CxxCodeUtils.regexSearch("^\\s*\\{\\s*\\S+", defectLine)) {
            String stmtPart = "";
            Matcher matcher = LEFT_BRACE_PATTERN.matcher(defectLine);
            if (matcher.find()) {
                // Example: "  {  x = 1;" gives stmtPart "x = 1;".
                stmtPart = defectLine.substring(matcher.start(1));
            }
            String fixedLine = (codePart.replaceAll(" *$", "") + " { " + commentPart).replaceAll(" *$", "");
            // With a parent indent of 4, the brace line becomes eight spaces followed by "x = 1;".
            String defectLineFormatted = getIndentString(indentLen + 4) + stmtPart;
            // 处理的是 {\ 构成的不完整的缺陷情况
            if (CxxCodeUtils.regexSearch("^\\s*\\\\\\s*$", stmtPart)) {
                // When only a line-continuation backslash follows the brace, null is passed in
                // place of text for the brace line.
                defectLineFormatted = null;
            }
            CxxCodeUtils.updateLine(defectInstance, startIndexToFormat + 1, fixedLine);
            CxxCodeUtils.updateLine(defectInstance, defectLineNumber, defectLineFormatted);
        }

        return defectInstance;
    }

    public String getIndentString(Integer indentLength) {
        // A new char array is filled with '\0', and each one becomes a space, so 4 gives four
        // spaces; a negative length throws NegativeArraySizeException.
        return new String(new char[indentLength]).replace("\0", " ");
    }
}
