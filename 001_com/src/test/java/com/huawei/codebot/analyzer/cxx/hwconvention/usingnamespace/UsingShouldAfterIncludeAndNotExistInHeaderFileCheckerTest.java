/*
 * Checks the using-namespace rule in header and source files, then runs its fixer on one header
 * case: detectDefectsForAllFiles finds the defects, and generateFixCode fills in the fix option of
 * one defect before its actions are read.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.usingnamespace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * "using namespace" in a header file, or above an #include.
 */
class UsingShouldAfterIncludeAndNotExistInHeaderFileCheckerTest extends CxxRuleCase {
    private static final String RULE = "CPP_RULE_ID_NAMINGSPACE_USING_POLICY";

    @Test
    void usingNamespaceInAHeaderFile() throws Exception {
        assertEquals(List.of(2), defectLines(RULE, "a.h",
                "#include <string>",
                "using namespace std;"));
        assertEquals(List.of(1), defectLines(RULE, "b.hpp",
                "using namespace std;",
                "int f();"));
        // In a .cpp file a directive after the include is not reported.
        assertEquals(List.of(), defectLines(RULE, "a.cpp",
                "#include <string>",
                "using namespace std;"));
    }

    @Test
    void usingNamespaceAfterTheIncludesOfAHeaderGetsNoFix() throws Exception {
        GenericDefectFixer fixer = fixer(RULE);
        List<DefectInstance> defects = fixer.detectDefectsForAllFiles(List.of(write("c.h",
                "#include <string>",
                "using namespace std;").toString()));
        // The fix is generated here, before the option is read; for a directive in a header the
        // expected action list is empty.
        fixer.generateFixCode(defects.get(0));
        assertEquals(List.of(), defects.get(0).getUniqueFixOption().getActions());
    }
}
