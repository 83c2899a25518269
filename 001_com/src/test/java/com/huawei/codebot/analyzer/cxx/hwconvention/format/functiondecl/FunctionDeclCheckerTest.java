/*
 * Checks the fix text for functions whose return type stands alone on the line above the name. The
 * test detects over one file, generates a fix for each defect, and collects the line number and
 * the new text of each fix's first action.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.functiondecl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.model.DefectInstance;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * FunctionParamAlign: the fixes of return types written above the function name, which the check
 * entries put in their report.
 */
class FunctionDeclCheckerTest extends CxxRuleCase {
    @Test
    void fixOfReturnTypesAboveTheName() throws Exception {
        Path file = write("r.c",
                "int",
                "f(int a, int b)",
                "{",
                "    return a + b;",
                "}",
                "int",
                "g()",
                "{",
                "    return 0;",
                "}");
        GenericDefectFixer fixer = fixer("FunctionParamAlign");
        List<String> fixes = new ArrayList<>();
        for (DefectInstance defect : fixer.detectDefectsForAllFiles(List.of(file.toString()))) {
            fixer.generateFixCode(defect);
            fixes.add(defect.getMainBuggyLineNumber() + ": "
                    + defect.getUniqueFixOption().getActions().get(0).getNewText());
        }
        assertEquals(List.of("1: int f(int a,\n      int b)", "6: int g()"), fixes);
    }
}
