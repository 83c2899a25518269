/*
 * Runs two MISRA rules through defectLines of CxxRuleCase: one on how defined is written in #if
 * lines, and one on the number of breaks that end a loop.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * MISRA rules on the forms of defined and on the breaks of a loop.
 */
class DefinedStandardFormsCheckerTest extends CxxRuleCase {
    @Test
    void definedInStandardForms() throws Exception {
        assertEquals(List.of(5), defectLines("MISRA_DEFINED_STANDARD_FORMS", "d.c",
                "#if defined(is_defined_x)",
                "#endif",
                "#if defined (A) && defined B && (C > 1)",
                "#endif",
                "#if defined(A + B)",
                "#endif",
                "int x;"));
    }

    @Test
    void oneBreakAtMostInLoop() throws Exception {
        assertEquals(List.of(15), defectLines("MISRA_ONE_BREAK_AT_MOST_IN_LOOP", "b.c",
                "void f(int n)",
                "{",
                "    while (n > 0) {",
                "        switch (n) {",
                "            case 1:",
                "                n--;",
                "                break;",
                "            default:",
                "                n -= 2;",
                "                break;",
                "        }",
                "    }",
                "    while (n) {",
                "        if (n == 1) break;",
                "        break;",
                "    }",
                "}"));
    }
}
