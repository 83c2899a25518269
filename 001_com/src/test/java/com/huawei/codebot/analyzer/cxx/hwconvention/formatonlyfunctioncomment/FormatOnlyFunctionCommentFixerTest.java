/*
 * Checks the fix of function header comments: empty comments and empty label lines are removed,
 * while the rest of each comment stays.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.formatonlyfunctioncomment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import org.junit.jupiter.api.Test;

/**
 * Fixes of empty function header comments and of their empty label lines.
 */
class FormatOnlyFunctionCommentFixerTest extends CxxRuleCase {
    @Test
    void fixKeepsTheCommentWhole() throws Exception {
        assertEquals(String.join("\n",
                        "int f(int a);",
                        "/*",
                        " * Input: a",
                        " */",
                        "int g(int a);",
                        "/**",
                        " */",
                        "int h(int a);",
                        "/*",
                        " * Input: a",
                        " */",
                        "int k(int a);",
                        ""),
                fixedText("C_RULE_ID_FUNCTION_HEADER", "c.c",
                        "/*",
                        " *",
                        " */",
                        "int f(int a);",
                        "/*",
                        " * Input: a",
                        " * Return: */",
                        "int g(int a);",
                        "/** Return:",
                        " */",
                        "int h(int a);",
                        "/*",
                        " * Return:",
                        " * Input: a",
                        " */",
                        "int k(int a);"));
    }
}
