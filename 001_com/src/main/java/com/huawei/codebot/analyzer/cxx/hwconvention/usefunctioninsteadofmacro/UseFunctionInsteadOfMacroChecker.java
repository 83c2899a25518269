/*
 * Flags function-like macro definitions so they can be replaced by functions. check strips
 * comments and finds each line that starts a "#define NAME(" definition. It joins that line with
 * its backslash continuation lines and reports the definition at its first line, column 1.
 * Variadic macros and macros that use the "##" operator are not reported.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.usefunctioninsteadofmacro;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class UseFunctionInsteadOfMacroChecker extends CxxGenericDefectFixer {

    private void check(String code, IASTTranslationUnit translationUnit) {
        String[] codeList = CxxCodeUtils.removeComment(code, translationUnit, "");

        Integer codeSize = codeList.length;

        // 正则表达式描述： 函数式宏定义，具有宏参（如：#define foo(x) (x + 1)），且参数不能为形如 (...) 的可变参数，且函数体中无 ## 标识
        for (int i = 0; i < codeSize; i++) {
            Integer start = i;
            // The parenthesis must follow the name directly, so "#define X (1)" is treated as an
            // object-like macro and is not matched.
            if (Pattern.matches("^\\s*#define\\s+\\w+\\(.*", codeList[i])) {
                String wholeMacroContent = "";
                int j = i;
                // Appends trimmed lines until one no longer ends with a backslash or the file
                // ends; the outer loop still visits the continuation lines on its own.
                while (j < codeSize) {
                    wholeMacroContent += codeList[j].trim() + "\n";
                    if (!codeList[j].trim().endsWith("\\")) {
                        break;
                    }
                    j++;
                }
                // Joining turns "#define ADD(a, b) \" followed by "((a) + (b))" into "#define
                // ADD(a, b) ((a) + (b))", leaving no newline for the single-line patterns below to
                // stop at.
                wholeMacroContent = wholeMacroContent.replace("\\\n", " ").trim();

                // A parameter list ending in "...", as in "#define LOG(fmt, ...) printf(fmt,
                // __VA_ARGS__)", is exempt, as is any macro whose text contains "##".
                if (!Pattern.matches("^\\s*#define\\s+\\w+\\(([^)])*\\.\\.\\.\\s*\\).*", wholeMacroContent)
                    && !wholeMacroContent.contains("##")) {
                    String defectMsg = getFixerInfo().getDescription();
                    saveDefectInstance(start + 1, 1, defectMsg);
                }
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_USE_FUNCTION_INSTEAD_OF_MACRO;
            info.description = "Use functions instead of function-like macros.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
