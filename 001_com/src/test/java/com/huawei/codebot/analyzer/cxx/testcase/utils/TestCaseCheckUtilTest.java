/*
 * Checks through defectLines that the print-function rule finds a printf call in a test function.
 */
package com.huawei.codebot.analyzer.cxx.testcase.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The call search of TestCaseCheckUtil, as C_RULE_ID_TC_PRINT_FUNCTION_CHECK looks for printf.
 */
class TestCaseCheckUtilTest extends CxxRuleCase {
    private static final String RULE = "C_RULE_ID_TC_PRINT_FUNCTION_CHECK";

    @Test
    void printfAfterSprintfOnTheSameLine() throws Exception {
        assertEquals(List.of(3), defectLines(RULE, "print.c",
                "void tc_do_test(char *buf, int n)",
                "{",
                "    sprintf(buf, \"%d\", n); printf(\"%s\", buf);",
                "    sprintf(buf, \"%d\", n);",
                "}"));
    }
}
