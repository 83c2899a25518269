package com.huawei.codebot.analyzer.cxx.testcase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * C_RULE_ID_TC_FALSE_PASS_CHECK on the branch that encloses an assert of the do-test function.
 */
class TestCaseFalsePassCheckTest extends CxxRuleCase {
    private static final String RULE = "C_RULE_ID_TC_FALSE_PASS_CHECK";

    @Test
    void assertUnderStringConditionIsReported() throws Exception {
        // The if is the first body line.
        assertEquals(List.of(3), defectLines(RULE, "first.c",
                "int tc_do_test(void) {",
                "    if (\"abc\") {",
                "        rt_err(ret, 0);",
                "    }",
                "    return 0;",
                "}"));
        // The brace of the if is on the next line.
        assertEquals(List.of(4), defectLines(RULE, "brace.c",
                "int tc_do_test(void) {",
                "    if (\"abc\")",
                "    {",
                "        rt_err(ret, 0);",
                "    }",
                "    return 0;",
                "}"));
    }

    @Test
    void assertAfterClosedBlockOrUnderVariableConditionIsNotReported() throws Exception {
        // The const if-block closes before the assert.
        assertEquals(List.of(), defectLines(RULE, "sibling.c",
                "int tc_do_test(void) {",
                "    const int flag = 1;",
                "    if (flag) {",
                "        ret = 1;",
                "    }",
                "    rt_err(ret, 0);",
                "    return 0;",
                "}"));
        // The if line ends with its ')', the brace on the next line.
        assertEquals(List.of(), defectLines(RULE, "variable.c",
                "int tc_do_test(void) {",
                "    int ret = 1;",
                "    if (ret > 0)",
                "    {",
                "        rt_err(ret, 0);",
                "    }",
                "    return 0;",
                "}"));
    }
}
