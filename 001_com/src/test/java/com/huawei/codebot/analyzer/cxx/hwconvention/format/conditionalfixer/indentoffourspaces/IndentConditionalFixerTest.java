/*
 * Checks the indentation of continuation lines inside a multi-line if condition and of the
 * statements around it.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.indentoffourspaces;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * C_RULE_ID_INDENT_CHECK on a condition that spans several lines.
 */
class IndentConditionalFixerTest extends CxxRuleCase {
    @Test
    void conditionLineIndentedPastTheShortFirstLine() throws Exception {
        assertEquals(List.of(5, 8), defectLines("C_RULE_ID_INDENT_CHECK", "i.c",
                "int f(int a, int bbbbbbbbbbbb, int c)",
                "{",
                "    if (a &&",
                "        (bbbbbbbbbbbb) &&",
                "              c) {",
                "        return 1;",
                "    }",
                "  return 0;",
                "}"));
        // The same function with continuation lines at 8 columns and the return at 4 gives no
        // defect.
        assertEquals(List.of(), defectLines("C_RULE_ID_INDENT_CHECK", "ok.c",
                "int f(int a, int bbbbbbbbbbbb, int c)",
                "{",
                "    if (a &&",
                "        (bbbbbbbbbbbb) &&",
                "        c) {",
                "        return 1;",
                "    }",
                "    return 0;",
                "}"));
    }
}
