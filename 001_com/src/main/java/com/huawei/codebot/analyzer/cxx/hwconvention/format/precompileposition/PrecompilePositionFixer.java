/*
 * Finds preprocessor lines whose '#' is preceded by whitespace and fixes each with the text
 * StringUtil.trimStringHead returns for it. detectDefectsForFileModel takes 1-based line numbers
 * from checkWarning and records one auto-fixed DefectInstance per line through
 * CxxCodeUtils.updateLine. checkWarning walks the lines with a flag that #if, #else and #elif (and
 * their // forms) set and #endif clears. Indented conditional lines are always reported, while
 * other indented directives are reported only outside such a block and only if they hold a keyword
 * from isPreCompileWord.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.precompileposition;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * 通用编程规范C规则 2.12 /C++规则3.13.1：编译预处理的 '#'统一放在行首，
 * <p>
 * 嵌套编译预处理语句时，'#'可以进行缩进，
 * <p>
 * 简化方案：直接删除'#'前面的缩进，
 */
@Deprecated
public class PrecompilePositionFixer extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        List<DefectInstance> defectInstances = new ArrayList<>();
        List<Integer> defectLineNum = checkWarning(fileModel.getFileLines(), fileModel.getAstTranlationUnit());
        for (int lineNum : defectLineNum) {
            List<DefectInstance> returnInstance = new ArrayList<>();
            // Line numbers are 1-based, hence the minus one; a null fix skips the line without
            // producing a defect.
            String lineContent = fileModel.getFileLines().get(lineNum - 1);
            // 生成修复后的代码
            String fixedLines = getFixedLine(lineContent);
            if (fixedLines == null) {
                continue;
            }
            saveDefectInstance(returnInstance, fileModel, lineNum, fixedLines);
            defectInstances.addAll(returnInstance);
        }
        return defectInstances;
    }

    /**
     * Buggy and fixed location are the same file and line, so updateLine gets that single line
     * number and its replacement text.
     */
    private void saveDefectInstance(List<DefectInstance> returnInstances, CxxFileModel fileModel, int buggyLineNumber,
                                    String fixedLines) {

        DefectInstance defectInstance = new DefectInstance();
        defectInstance.setMainBuggyLineNumber(buggyLineNumber);
        defectInstance.setMainBuggyFilePath(fileModel.filePath);
        defectInstance.setMainFixedFilePath(fileModel.filePath);
        defectInstance.setMainFixedLineNumber(buggyLineNumber);
        defectInstance.setDefectType(this.getFixerInfo().type.toString());
        defectInstance.setMessage(this.getFixerInfo().description);
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
        CxxCodeUtils.updateLine(defectInstance, buggyLineNumber, fixedLines);
        returnInstances.add(defectInstance);
    }

    /**
     * 返回 {@link DefectFixerType4C#PRECOMPILE_POS} 类型的修复器信息。
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built on first call and cached in the inherited fixerInfo field, which
        // saveDefectInstance reads for type and description.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.PRECOMPILE_POS;
            info.description = "通用编程规范C规则 2.12 /C++规则3.13.1：编译预处理的 '#' 统一放在行首，嵌套编译预处理语句时，'#'可以进行缩进";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * Same walk as checkWarning, but it reports only indented lines outside a conditional block,
     * with no keyword test, and never the conditional lines themselves.
     */
    private List<Integer> check(List<String> codeList, IASTTranslationUnit translationUnit) {
        Integer codeSize = codeList.size();
        boolean isIfOrElse = false;
        String lineCode;
        int lineNum;
        List<Integer> lineList = new ArrayList<>();
        for (int i = 0; i < codeSize; i++) {
            lineCode = codeList.get(i);
            String lineCodeTrim = lineCode.trim();
            if (isPreCompile(lineCodeTrim)) {
                isIfOrElse = true;
            } else if (lineCodeTrim.startsWith("#endif") || lineCodeTrim.startsWith("//#endif")) {
                isIfOrElse = false;
            } else if (!isIfOrElse && lineCode.matches("\\s+#[^#].*")) {
                lineNum = i + 1;
                lineList.add(lineNum);
            }
        }

        return lineList;
    }

    /**
     * Tests a trimmed line by prefix, so "#ifdef" and "#ifndef" count through "#if", and commented
     * forms like "//#if" count too.
     */
    private boolean isPreCompile(String code) {
        return code.startsWith("#if") || code.startsWith("#else") || code.startsWith("#elif") ||
                code.startsWith("//#if") || code.startsWith("//#else") || code.startsWith("//#elif");
    }

    private List<Integer> checkWarning(List<String> codeList, IASTTranslationUnit translationUnit) {
        Integer codeSize = codeList.size();
        List<Integer> lineList = new ArrayList<>();
        String lineCode;
        int lineNum;
        boolean isIfOrElse = false;
        for (int i = 0; i < codeSize; i++) {
            lineCode = codeList.get(i);
            String lineCodeTrim = lineCode.trim();
            if (isPreCompile(lineCodeTrim)) {
                isIfOrElse = true;
                // String.matches needs the whole line to fit: at least one whitespace, then '#',
                // then a character other than '#'. "  #if X" fits; "#if X", "  ##x" and a bare "
                // #" do not.
                if (lineCode.matches("\\s+#[^#].*")) {
                    lineList.add(i + 1);
                }
            } else if (lineCodeTrim.startsWith("#endif") || lineCodeTrim.startsWith("//#endif")) {
                isIfOrElse = false;
                if (lineCode.matches("\\s+#[^#].*")) {
                    lineList.add(i + 1);
                }
            } else if (!isIfOrElse && lineCode.matches("\\s+#[^#].*") && isPreCompileWord(lineCode)) {
                lineList.add(i + 1);
            }
        }

        return lineList;
    }

    private String getFixedLine(String code) {
        return StringUtil.trimStringHead(code);
    }

    /**
     * Substring tests on the untrimmed line; "#ifdef" is already covered by "#if", and "#endif "
     * only matches with a trailing space.
     */
    private boolean isPreCompileWord(String str) {
        return str.contains("#if") || str.contains("#else") || str.contains("#endif ") || str.contains("#ifdef") ||
                str.contains("#define") || str.contains("#undef");
    }


}
