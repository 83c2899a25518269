/*
 * Flags object-like macro names and enumerator names that are not made of uppercase letters,
 * digits and underscores, and reports each offending line once with the rule description plus a
 * macroName or enumName tag. Macros come from the translation unit's macro definition list, and
 * enumerators from a recursive AST walk. Macros are checked first, so when both break the rule on
 * one line, only the macro is reported; errorLines is cleared at the start of every run.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorFunctionStyleMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检查kernel编码规范：
 * 2、宏(函数宏除外)、枚举值用大写+下划线分割命名
 *
 */

public class EnumAndMacroNameChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(EnumAndMacroNameChecker.class);

    private Set<Integer> errorLines = new HashSet<Integer>(); // 为了去除重复行的错误，把错误的行号存入该集合

    private void check(CxxFileModel fileModel) {

        checkmacroname(fileModel.getAstTranlationUnit());// 检查宏使用大写+下划线
        checkenumname(fileModel.getAstTranlationUnit());// 检查枚举值使用大写+下划线

    }

    private void saveViolationItem(Integer line, String extra) {
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            String defectMsg = getFixerInfo().getDescription() + extra;
            saveDefectInstance(line, defectMsg);

        }
    }

    /**
     * 判断字符串是否全部为大写+下划线
     */
    private static boolean isAllUpperCase(String arg) {
        // Mirrors the lowercase test: "MAX_LEN" passes, "Max" fails at 'a', and "__" fails as all
        // underscores. "123" passes because digits are allowed and it has no underscore, while an
        // empty string fails since 0 underscores equals length 0.
        int underLineCount = 0;

        // 如果包含大写字母、数字、下划线以外的字符，认为非法
        for (int i = 0; i < arg.length(); i++) {
            char chr = arg.charAt(i);
            if (!Character.isUpperCase(chr) && chr != '_' && !Character.isDigit(chr)) {
                return false;
            }

            if (chr == '_') {
                underLineCount++;
            }
        }

        if (underLineCount == arg.length()) {
            return false;
        } else {
            return true;
        }

    }

    // 宏(函数宏除外)使用大写+下划线
    private void checkmacroname(IASTTranslationUnit translationUnit) {
        IASTPreprocessorMacroDefinition[] macroDefinitions = translationUnit.getMacroDefinitions();

        for (IASTPreprocessorMacroDefinition macroDef : macroDefinitions) {
            // 避免检查函数宏
            if (macroDef instanceof IASTPreprocessorFunctionStyleMacroDefinition) {
                continue;
            }

            // 检查宏定义名是否规范
            String macroName = macroDef.getName().toString();
            // Empty macro names are skipped, since isAllUpperCase would reject them.
            if (macroName == null || macroName.length() == 0) {
                continue;
            }

            if (!isAllUpperCase(macroName)) {
                String extra = "(macroName:" + macroName + ")";
                saveViolationItem(macroDef.getFileLocation().getStartingLineNumber(), extra);

            }
        }

    }

    private void checkenumname(IASTNode node) {
        // Recursion stops at each enumerator, whose name is checked and reported at the
        // enumerator's own starting line, so one enum with values on separate lines can give
        // several reports.
        if (node instanceof IASTEnumerationSpecifier.IASTEnumerator) {
            String enumName = ((IASTEnumerationSpecifier.IASTEnumerator) node).getName().toString();
            if (!isAllUpperCase(enumName)) {
                String extra = "(enumName:" + enumName + ")";
                saveViolationItem(node.getFileLocation().getStartingLineNumber(), extra);
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                checkenumname(child);
            }
        }

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Must run before check, because the set survives between files.
        errorLines.clear();
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_ENUM_AND_MACRO_NAME_STYLE;
            info.description = "kernel规范2:宏、枚举值使用大写+下划线";
            fixerInfo = info;
        }
        return fixerInfo;
    }


}
