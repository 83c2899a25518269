/*
 * Checks the switch-case-with-break rule on one C function through defectLines of CxxRuleCase,
 * which takes a rule id, a file name and the source lines and gives the line numbers reported.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.switchcasewithbreak;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A case that ends in an if/else whose branches return does not fall through.
 */
class SwitchCaseWithBreakVisitorTest extends CxxRuleCase {
    @Test
    void caseEndingInIfElseOfReturns() throws Exception {
        assertEquals(List.of(9), defectLines("C_RULE_ID_SWITCH_CASE_WITH_BREAK", "s.c",
                "int f(int a, int b)",
                "{",
                "    switch (a) {",
                "        case 1:",
                "            if (b)",
                "                return 1;",
                "            else",
                "                return 2;",
                "        case 2:",
                "            if (b)",
                "                return 3;",
                "        case 3:",
                "            return 4;",
                "    }",
                "    return 0;",
                "}"));
    }
}
