/*
 * Checks the preprocessor pairing rule on unbalanced conditional blocks. Each test writes a small
 * C file and compares the reported defect lines with an expected list.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

class PreprocessorDirectivePairCheckerTest extends CxxRuleCase {
    private static final String RULE = "C_RULE_ID_PREPROCESSOR_DIRECTIVE_PARE";

    @Test
    void elseWithoutIfClosedByEndif() throws Exception {
        assertEquals(List.of(4), defectLines(RULE, "e.c",
                "#else",
                "int a;",
                "#endif",
                "#ifdef B",
                "int b;"));
    }

    @Test
    void ifWithElseLeftOpen() throws Exception {
        assertEquals(List.of(1), defectLines(RULE, "o.c",
                "#if A",
                "int a;",
                "#else",
                "int b;"));
        assertEquals(List.of(1), defectLines(RULE, "orphan.c",
                "#else",
                "int b;"));
    }
}
