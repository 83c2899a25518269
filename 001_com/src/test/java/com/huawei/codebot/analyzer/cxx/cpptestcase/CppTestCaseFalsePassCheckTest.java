/*
 * Runs the C++ test-case rules on process functions and asserts the lines they report. The rules
 * look for asserts inside a branch whose condition is a string literal, and for asserts that come
 * after a return.
 */
package com.huawei.codebot.analyzer.cxx.cpptestcase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The assert checks of the C++ test-case rules on the process functions of test classes.
 */
class CppTestCaseFalsePassCheckTest extends CxxRuleCase {
    /**
     * Both brace styles are covered: A puts the brace on its own line, and B puts it on the if
     * line.
     */
    @Test
    void assertInBranchOnStringLiteral() throws Exception {
        assertEquals(List.of(5, 11), defectLines("CPP_RULE_ID_TC_FALSE_PASS_CHECK", "f.cpp",
                "void A::process()",
                "{",
                "    if (\"abc\")",
                "    {",
                "        ASSERT_TRUE(Check());",
                "    }",
                "}",
                "",
                "void B::process() {",
                "    if (\"abc\") {",
                "        ASSERT_TRUE(Check());",
                "    }",
                "}"));
        // A branch on a call result, and an assert outside any branch, give no defects.
        assertEquals(List.of(), defectLines("CPP_RULE_ID_TC_FALSE_PASS_CHECK", "ok.cpp",
                "void A::process()",
                "{",
                "    int count = 0;",
                "    returnCode = Run(count);",
                "    ASSERT_EQ(Check(), 0);",
                "    if (Run(count) == 0)",
                "    {",
                "        ASSERT_TRUE(Check());",
                "    }",
                "}"));
    }

    @Test
    void assertAfterReturn() throws Exception {
        assertEquals(List.of(11), defectLines("CPP_RULE_ID_TC_CALL_ASSERT_CHECK", "a.cpp",
                "void A::process()",
                "{",
                "    returnCode = Run();",
                "    ASSERT_EQ(returnCode, 0);",
                "}",
                "",
                "void B::process()",
                "{",
                "    Run();",
                "    return;",
                "    ASSERT_TRUE(Check());",
                "}"));
    }
}
