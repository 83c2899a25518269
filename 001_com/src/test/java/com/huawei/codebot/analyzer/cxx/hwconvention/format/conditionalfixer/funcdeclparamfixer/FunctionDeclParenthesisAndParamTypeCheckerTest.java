/*
 * Checks where a wrapped parameter list is reported when its last parameter, or its closing
 * parenthesis, stands on a line of its own.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funcdeclparamfixer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * C_RULE_ID_FUNCTION_DECL_PARENTHESIS_PARAM_TYPE on wrapped parameter lists.
 */
class FunctionDeclParenthesisAndParamTypeCheckerTest extends CxxRuleCase {
    private static final String RULE = "C_RULE_ID_FUNCTION_DECL_PARENTHESIS_PARAM_TYPE";

    @Test
    void lastParameterSpanningLines() throws Exception {
        // Line 3 holds a parameter whose type and name are split; the ')' follows it on line 4.
        assertEquals(List.of(3), defectLines(RULE, "d.c",
                "void f(int a,",
                "       int b,",
                "       unsigned",
                "       c);"));
        assertEquals(List.of(2), defectLines(RULE, "p.c",
                "void f(int a,",
                "       int b",
                "       );"));
        // With the type and name of the last parameter on one line and the ) right after them,
        // nothing is reported.
        assertEquals(List.of(), defectLines(RULE, "ok.c",
                "void f(int a,",
                "       int b,",
                "       unsigned c);"));
    }
}
