/*
 * Runs three per-function metric rules on C and C++ files and asserts the header lines they
 * report. The rules cover self-recursion, comment density and how often one word is repeated. Each
 * defect falls on the line where the function's header starts.
 */
package com.huawei.codebot.analyzer.cxx.his;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The per-function metric rules: recursion, comment density and vocabulary frequency.
 */
class FunctionRecursionCheckerTest extends CxxRuleCase {
    /**
     * Covers a (void) parameter list and a pointer return type.
     */
    @Test
    void recursionWithVoidParametersOrPointerResult() throws Exception {
        assertEquals(List.of(1, 6), defectLines("C_RULE_ID_FUNCTION_RECURSION_CALL", "r.c",
                "int Count(void)",
                "{",
                "    return Count();",
                "}",
                "",
                "int *Next(int *p)",
                "{",
                "    return Next(p + 1);",
                "}",
                "",
                "int Plain(void)",
                "{",
                "    return Count();",
                "}"));
    }

    @Test
    void commentSeparatedFromFunctionByBlankLine() throws Exception {
        assertEquals(List.of(8), defectLines("C_RULE_ID_FUNCTION_COMMENT_DENSITY", "c.c",
                "/* Adds one. */",
                "",
                "int AddOne(int x)",
                "{",
                "    return x + 1;",
                "}",
                "",
                "int AddTwo(int x)",
                "{",
                "    return x + 2;",
                "}"));
    }

    /**
     * The function sits inside a namespace block.
     */
    @Test
    void vocabularyFrequencyInNamespace() throws Exception {
        assertEquals(List.of(2), defectLines("C_RULE_ID_VOCABULAR_FREQUENCY", "v.cpp",
                "namespace ns {",
                "int Sum(int a)",
                "{",
                "    a = a + a + a + a + a + a + a + a;",
                "    a = a + a + a + a + a + a + a + a;",
                "    return a;",
                "}",
                "",
                "int Twice(int a)",
                "{",
                "    return a + a;",
                "}",
                "}"));
    }
}
