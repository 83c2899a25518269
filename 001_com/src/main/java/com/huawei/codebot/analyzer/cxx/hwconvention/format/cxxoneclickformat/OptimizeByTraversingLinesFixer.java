/*
 * Repairs formatter leftovers line by line: the current file's lines are walked once, and six
 * independent checks run on each line index. Every check reads the same list from
 * getCurrentFileLines. Each check records a DefectInstance whose line numbers are 1-based, so
 * index + 1 is the line being replaced. Simple rewrites go through saveDefectInstance with one
 * replacement line. The preprocessor-comment and for-each cases build a dummy instance that
 * updates one line and deletes the lines merged into it. All recorded instances come back through
 * getCurrentFileDefectInstances.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <b>功能描述：部分场景下，开源的format工具的效果不佳，通过本类对format后造成的相关缺陷进行逐行遍历修复<b><br>
 * 
 */
public class OptimizeByTraversingLinesFixer extends CxxGenericDefectFixer {
    /**
     * A merge that would produce a longer line, for example 121 characters, is not saved.
     */
    private static final int LINE_LENGTH_LIMIT = 120;// check_line_width检查项的阈值
    private final static Logger logger = LoggerFactory.getLogger(OptimizeByTraversingLinesFixer.class);
    @Override
    public List<DefectInstance> detectDefectsForSingleFile(String path, String text)
            throws CodeBotRuntimeException {
        List<String> fileContentList = getCurrentFileLines();
        // The checks in this class do not edit the list themselves. Each one reads the line at
        // index, and two of them also read the lines that follow it.
        for (int index = 0; index < fileContentList.size(); index++) {
            optimizePrecompileClauseCommentPos(index, fileContentList);
            optimizeForEachStmt(index, fileContentList);
            optimizeReturnSpace(index, fileContentList);
            optimizeBlockCommentDoubleStar(index, fileContentList);
            optimizeLineComment(index, fileContentList);
            optimizeTestFunction(index, fileContentList);
        }
        // Returns the instances saved by all six checks across the whole loop.
        return getCurrentFileDefectInstances();
    }
    
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // This fixer does its work in detectDefectsForSingleFile; the file-model entry returns
        // null.
        return null;
    }

    /**
     * 
     * 【功能描述：去掉format在TEST_F类型函数前加上的void】
     *
     */
    private void optimizeTestFunction(int index, List<String> fileContentList) {
        String codeLine = fileContentList.get(index);
        // The test uses the trimmed line, but replaceFirst runs on the original line, so
        // indentation is kept; for example "  void TEST_F(A, B)" becomes "  TEST_F(A, B)".
        if (codeLine.trim().startsWith("void TEST_F")) {
            String fixLine = codeLine.replaceFirst("void TEST_F", "TEST_F");
            saveDefectInstance(index + 1, fixLine, getFixerInfo().getDescription());
        }
    }

    /**
     * 
     * 【功能描述：优化format对行注释"// /"中多一个空格的修复】
     * 
     */
    private void optimizeLineComment(int index, List<String> fileContentList) {
        String codeLine = fileContentList.get(index);
        // Only the first occurrence is rewritten and indentation is kept, so "  // / note" becomes
        // "  /// note".
        if (codeLine.trim().startsWith("// /")) {
            String fixLine = codeLine.replaceFirst("// /", "///");
            saveDefectInstance(index + 1, fixLine, getFixerInfo().getDescription());
        }
    }

    /**
     * 
     * 【功能描述：优化format对块注释/* *\/类型、*  \/类型*的修复】
     * 
     */
    private void optimizeBlockCommentDoubleStar(int index, List<String> fileContentList) {
        String codeLine = fileContentList.get(index);
        if (codeLine.equals("/* *")) {
            // 此处的fixedLine和原行比，顺序没有改变
            String fixedLine = "/**";
            saveDefectInstance(index + 1, fixedLine, getFixerInfo().getDescription());
        }
        // This is a separate if rather than an else, but a single line cannot equal both patterns,
        // so at most one instance is saved per line.
        if (codeLine.equals("*  */")) {
            String fixedLine = " **/";
            saveDefectInstance(index + 1, fixedLine, getFixerInfo().getDescription());
        }
    }

    /**
     * 
     * 【功能描述：优化format把定义函数式宏的行末尾的"\"后注释行的/\/放到"\"前面的修复】
     * 
     */
    private void optimizePrecompileClauseCommentPos(int index, List<String> fileContentList) {
        String codeLine = fileContentList.get(index);
        String lineAfterBeingFixed;
        // Needs a directive line that ends in a continuation backslash and a following line to
        // exist. The bound check stops the last line from reading past the list.
        if (isPrecompileClause(codeLine) && codeLine.endsWith("\\") && index + 1 < fileContentList.size()) {
            String nextLine = fileContentList.get(index + 1);
            // 紧挨着行末尾"\"的注释行；合并后超长的行不处理
            if (nextLine.matches("\\s*/(/|\\*).*")) {
                // The directive's tail is rewritten by CodeUtils.replaceCodeLineTailWithTargetStr
                // with a single space as the target. The trimmed comment is then appended after
                // it.
                lineAfterBeingFixed = CodeUtils.replaceCodeLineTailWithTargetStr(codeLine, " ") + nextLine.trim();
                // The return ends only this check for this index; the caller's loop still runs the
                // remaining checks on the same line.
                if (lineAfterBeingFixed.length() > LINE_LENGTH_LIMIT) {
                    return;
                }
                // index + 1 is the directive's 1-based line; saveFixedDefect also deletes the
                // following line, which held the comment now merged into it.
                saveFixedDefect(index + 1, lineAfterBeingFixed);
            }
        }
    }

    /**
     * 
     * 【功能描述：优化开源format对for each语句块里无{}包裹的情况的误校正】
     * 
     */
    private void optimizeForEachStmt(int index, List<String> fileContentList) {
        String codeLine = fileContentList.get(index);
        // Triggers on a line holding only "for" whose next line starts with "each".
        if (codeLine.trim().equals("for")) {
            String nextLine = fileContentList.get(index + 1);
            if (nextLine.trim().startsWith("each")) {
                // The instance covers the "for" line (1-based index + 1), and the "each" line at
                // index + 2 is deleted because its text is joined onto it.
                DefectInstance instance = this.createADummyDefectInstance(index + 1, index + 1);
                instance.setFixed(true);
                instance.setStatus(FixStatus.AUTOFIX.toString());
                CxxCodeUtils.deleteLines(instance, index + 2, index + 2);
                String fixedLine;
                // Trailing whitespace of the "for" line becomes one space, and the next line loses
                // its leading whitespace. So "  for  " and "    each (x in xs)" give "  for each
                // (x in xs)".
                fixedLine = codeLine.replaceAll("\\s*$", " ");
                fixedLine += nextLine.replaceAll("^\\s*", "");
                // When the "each" line has no brace, following lines are pulled in up to and
                // including the first line containing "{".
                if (nextLine.indexOf("{") == -1) {
                    // 把each之后直到"{"所在行的代码并入for所在行的修复中
                    for (int tempIndex = index + 2; tempIndex < fileContentList.size(); tempIndex++) {
                        String line = fileContentList.get(tempIndex);
                        int bracePos = line.indexOf("{");
                        if (bracePos == -1) {
                            // A line without a brace keeps its own indentation behind a line break
                            // inside the updated text, and its original line is deleted.
                            fixedLine += getLineBreak() + line;
                            CxxCodeUtils.deleteLines(instance, tempIndex + 1, tempIndex + 1);
                        } else {
                            // A lone "{" is joined to the statement with one space unless the
                            // merged text contains "//", since joining would put the brace into
                            // that comment. Otherwise the brace line is appended on its own line.
                            if (line.trim().equals("{") && !fixedLine.contains("//")) {
                                fixedLine = fixedLine.replaceAll("\\s*$", "") + " {";
                            } else {
                                fixedLine += getLineBreak() + line;
                            }
                            CxxCodeUtils.deleteLines(instance, tempIndex + 1, tempIndex + 1);
                            break;
                        }
                    }
                }
                // fixedLine can span several lines through getLineBreak; it replaces the "for"
                // line, while the merged lines are deleted by the instance.
                CxxCodeUtils.updateLine(instance, index + 1, fixedLine);
                this.saveDefectInstance(instance);
            }
        }
    }

    /**
     * 
     * 【功能描述：去掉"return )" 和 "return ," 场景中return和下一个符号之间的空格】
     * 
     */
    private void optimizeReturnSpace(int index, List<String> fileContentList) {
        String codeLine = fileContentList.get(index);
        // Matches "return" followed by at least one whitespace and then "," or ")" anywhere in the
        // line, for example "f(return )" becomes "f(return)".
        if (codeLine.matches(".*return\\s+(,|\\)).*")) {
            // $1 keeps the matched comma or parenthesis, and replaceAll rewrites every such
            // occurrence in the line.
            String fixedLine = codeLine.replaceAll("return\\s+(,|\\))", "return$1");
            saveDefectInstance(index + 1, fixedLine, getFixerInfo().getDescription());
        }
    }

    /**
     * 
     * 【功能描述：判断该行代码是不是所有预编译子句的一种】
     * 
     * @return true 是预编译子句 <br>
     *         false 不是预编译子句
     */
    private boolean isPrecompileClause(String codeLine) {
        boolean ret = false;
        // Each directive has its own regex anchored at line start that allows spaces around "#".
        // The \b stops "#ifdef" from also counting as "#if", while "#  define X" still matches
        // isDefine.
        boolean isInclude = judgePrecompileType(codeLine, "^\\s*#\\s*include\\b");
        boolean isDefine = judgePrecompileType(codeLine, "^\\s*#\\s*define\\b");
        boolean isPragma = judgePrecompileType(codeLine, "^\\s*#\\s*pragma\\b");
        boolean isError = judgePrecompileType(codeLine, "^\\s*#\\s*error\\b");
        boolean isUndef = judgePrecompileType(codeLine, "^\\s*#\\s*undef\\b");

        boolean isIfdef = judgePrecompileType(codeLine, "^\\s*#\\s*ifdef\\b");
        boolean isIf = judgePrecompileType(codeLine, "^\\s*#\\s*if\\b");
        boolean isIfndef = judgePrecompileType(codeLine, "^\\s*#\\s*ifndef\\b");
        boolean isElse = judgePrecompileType(codeLine, "^\\s*#\\s*else\\b");
        boolean isElif = judgePrecompileType(codeLine, "^\\s*#\\s*elif\\b");
        boolean isEndif = judgePrecompileType(codeLine, "^\\s*#\\s*endif\\b");
        // True when any of the eleven listed directive kinds matched; others, such as #line, do
        // not count.
        boolean isPrecompileClause = (isInclude || isDefine || isPragma || isError || isUndef || isIfdef || isIf
                || isIfndef || isElse || isElif || isEndif);
        if (isPrecompileClause) {
            ret = true;
        }
        return ret;
    }

    /**
     * 
     * 【功能描述：判断预编译子句的种类】
     * 
     * @param codeLine 预编译子句代码行
     * @param regexStr 预编译子句对应的正则表达式
     * @return true 是该种类的预编译子句; false 不是该种类的预编译子句
     */
    private boolean judgePrecompileType(String codeLine, String regexStr) {
        // The pattern is compiled on every call; without MULTILINE, "^" only matches at the start
        // of codeLine, so find tests the line's beginning.
        Pattern initPattern = Pattern.compile(regexStr);
        Matcher patternMatcher = initPattern.matcher(codeLine);
        return patternMatcher.find();
    }

    /**
     * 
     * 【功能描述：为optimizePrecompileClauseCommentPos方法创建DefectInstance并保存到本类的defectInstances中】
     * 
     * @param lineNum 出错行
     * @param lineAfterBeingFixed 校正行
     */
    private void saveFixedDefect(int lineNum, String lineAfterBeingFixed) {
        // lineNum is the directive's 1-based line. The instance is marked auto-fixed, deletes
        // lineNum + 1 (the comment line), and replaces lineNum with the merged text.
        DefectInstance instance = this.createADummyDefectInstance(lineNum, lineNum);
        instance.setFixed(true);
        instance.setStatus(FixStatus.AUTOFIX.toString());
        CxxCodeUtils.deleteLines(instance, lineNum + 1, lineNum + 1);
        CxxCodeUtils.updateLine(instance, lineNum, lineAfterBeingFixed);
        this.saveDefectInstance(instance);
    }

    /**
     * 
     * 【功能描述： 返回fixer描述信息】
     * 
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built on first call and cached in the inherited fixerInfo field; the checks read its
        // description for each instance they save.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.OPTIMIZE_ONE_CLICK_BY_TRAVERSING_LINES;
            info.description = "优化一键format的修复部分场景效果不佳";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
