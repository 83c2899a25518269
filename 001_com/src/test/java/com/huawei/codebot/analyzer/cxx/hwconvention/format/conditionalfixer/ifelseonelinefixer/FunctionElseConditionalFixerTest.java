/*
 * Checks the rule against an if and an else on one line inside macro bodies continued with
 * backslashes.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.ifelseonelinefixer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * C_RULE_ID_FUNCTION_ELSE in macro bodies.
 */
class FunctionElseConditionalFixerTest extends CxxRuleCase {
    @Test
    void ifAndElseOnOneLineOfAMacro() throws Exception {
        assertEquals(List.of(2, 4), defectLines("C_RULE_ID_FUNCTION_ELSE", "m.c",
                "#define PICK(a) \\",
                "    do { if (a) x(); else y(); } while (0)",
                "    #define PICK2(a) \\",
                "        do { if (a) x(); else y(); } while (0)"));
        // With braces and each branch on its own continuation line, nothing is reported.
        assertEquals(List.of(), defectLines("C_RULE_ID_FUNCTION_ELSE", "ok.c",
                "#define PICK(a) \\",
                "    do { \\",
                "        if (a) { \\",
                "            x(); \\",
                "        } else { \\",
                "            y(); \\",
                "        } \\",
                "    } while (0)"));
    }
}
