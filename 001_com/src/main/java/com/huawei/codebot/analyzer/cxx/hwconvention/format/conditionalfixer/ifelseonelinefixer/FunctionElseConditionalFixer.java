/*
 * Reports lines of C/C++ code that hold more than one if/else keyword. detectDefectsForFileModel
 * strips comments from the file, then scans #define continuation lines with checkMacroFun and
 * function bodies found by walking the AST with checkNormalFunc; both add to one shared list. A
 * line is reported when the IF_ELSE_PATTERN prefilter matches and DEFECT_PATTERN finds at least
 * two keywords once else-if spacing is normalised, so "else if" counts once. Each report records
 * the 1-based line, the first non-space column and the fixer's message and type.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.ifelseonelinefixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * 条件语句独占一行规范：目前只分析if，else，else if三种
 */

public class FunctionElseConditionalFixer extends CxxGenericDefectFixer {
    /**
     * 该行至少含有两处 if/else
     */
    private static final String IF_ELSE_PATTERN = ".*(if|else).*(if|else).*";
    // 匹配每个if/else的左端, else后紧跟的if不单独计数
    private static final String DEFECT_PATTERN = "^if\\b|(?<!else\\s)\\bif\\b|\\belse\\b";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        List<DefectInstance> defectInstances = new ArrayList<>();
        String code = fileModel.getFileContent();
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        // Element k of codeList is file line k + 1; both checks below index it this way.
        String[] codeList = CxxCodeUtils.removeComment(code, translationUnit, "");
        checkMacroFun(fileModel, defectInstances, codeList);
        checkNormalFunc(fileModel.getAstTranlationUnit(), fileModel, defectInstances, codeList);
        return defectInstances;
    }

    /**
     * 检测宏函数的续行中 if/else 写在同一行的情况
     *
     * @param fileModel
     * @param defectInstances
     * @param codeList
     */
     private void checkMacroFun(CxxFileModel fileModel, List<DefectInstance> defectInstances, String[] codeList) {
         String line;
         Integer codeSize = codeList.length;
         for (int i = 0; i < codeSize; i++) {
             line = codeList[i];
             // Only a #define, with or without leading whitespace, whose last non-blank character is a backslash
             // starts a scan. The #define line itself is not checked.
             if (Pattern.matches("\\s*#define.*\\\\\\s*$",line)) {
                 // After the #define line each following line is read and checked; the scan stops
                 // after checking the first line that no longer ends with a backslash, so the
                 // macro's last line is checked too, and the outer loop resumes after it.
                 while (i < codeSize && Pattern.matches(".*\\\\\\s*$", line)) {
                     i = i + 1;
                     if (i >= codeSize) {
                         break;
                     }
                     line = codeList[i];
                     if(ifelseInOneLine(line)){
                         // Collapsing the gap to one space lets the lookbehind in DEFECT_PATTERN,
                         // which needs "else" plus exactly one whitespace, skip the if of an else
                         // if. For "if (a) x(); else y();" the count is 2; for "} else if (b) {"
                         // it is 1.
                         line = line.replaceAll("\\belse\\s*if\\b", "else if");
                         Pattern pt = Pattern.compile(DEFECT_PATTERN);
                         Matcher result = pt.matcher(line);
                         int count = 0;
                         while (result.find()) {
                             count = count + 1;
                         }
                         if (count > 1) {
                             // i is a 0-based index, so i + 1 is the line number.
                             saveDefectInstance(i + 1, fileModel, defectInstances);
                         }
                     }
                 }
             }
         }
     }


    /**
     * 判断一行中是否出现至少两处 if/else
     * @param lineCode
     * @return
     */
    private boolean ifelseInOneLine(String lineCode) {
        return lineCode.matches(IF_ELSE_PATTERN);
    }

    /**
     * 遍历函数体各行，检测 if/else 写在同一行的情况
     * @param codeList 处理过宏函数的无注释的代码行
     */
    private void checkNormalFunc(IASTNode node, CxxFileModel fileModel, List<DefectInstance> defectInstances, String[] codeList) {
        // A function definition's children are not visited; any other node is searched
        // recursively.
        if (node instanceof IASTFunctionDefinition) {
            IASTFunctionDefinition funcDef = (IASTFunctionDefinition) node;
            IASTStatement bodyStatement = funcDef.getBody();
            if(bodyStatement != null) {
                // Line numbers are 1-based, so the loop covers indexes startLine - 1 to endLine -
                // 1, the body's first to last line.
                int startLine = bodyStatement.getFileLocation().getStartingLineNumber();
                int endLine = bodyStatement.getFileLocation().getEndingLineNumber();
                String lineCodeTrim;
                String lineCode;
                boolean isBlockComment = false;
                for (int i = startLine - 1; i < endLine; i++) {
                    lineCode = codeList[i];
                    lineCodeTrim = codeList[i].trim();

                    // 跳过整行注释
                    if (lineCodeTrim.startsWith("//") || (lineCodeTrim.startsWith("/*") && lineCodeTrim.endsWith("*/"))) {
                        continue;
                    }
                    else {
                        // 进入块注释
                        if (lineCodeTrim.startsWith("/*")) {
                            isBlockComment = true;
                        }
                        else {
                            if (isBlockComment) {
                                if (lineCodeTrim.endsWith("*/")) {
                                    isBlockComment = false;
                                }
                            }
                            else {
                                // 删除字符串字面量和注释
                                lineCode = CodeUtils.removeComment(CodeUtils.removeStrLiteral(lineCode));
                                // 统计 if/else 出现次数
                                if (ifelseInOneLine(lineCode)) {
                                    lineCode = lineCode.replaceAll("\\belse\\s*if\\b", "else if");
                                    Pattern pt = Pattern.compile(DEFECT_PATTERN);
                                    Matcher result = pt.matcher(lineCode);
                                    int count = 0;
                                    while (result.find()) {
                                        count = count + 1;
                                    }
                                    if (count > 1) {
                                        saveDefectInstance(i + 1, fileModel, defectInstances);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            IASTNode[] children = node.getChildren();

            for (IASTNode child : children) {
                checkNormalFunc(child, fileModel, defectInstances, codeList);
            }
        }
    }


    /**
     * The column is the first non-space column of the line, not the keyword's position.
     */
    private void saveDefectInstance(int defectLine, CxxFileModel fileModel, List<DefectInstance> defectInstanceList) {
        DefectInstance defectInstance = new DefectInstance();
        defectInstance.setMessage(getFixerInfo().description);
        defectInstance.setDefectType(getFixerInfo().type.toString());
        defectInstance.setMainBuggyFilePath(getCurrentFilePath());
        defectInstance.setMainBuggyColumnNumber(fileModel.getNonSpaceStartColumn(defectLine));
        defectInstance.setMainBuggyLineNumber(defectLine);
        defectInstanceList.add(defectInstance);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FUNCTION_ELSE;
            /* if, else if, else不能写在一行 */
            info.description = "Do not place 'if', 'else' and 'else if' in the same line.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
