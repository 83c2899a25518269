/*
 * Checks calls to a function returning an error code whose result is ignored.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.functionreturncode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Calls whose returned error code is dropped.
 */
class FunctionReturnCodeCheckerTest extends CxxRuleCase {
    @Test
    void errorCodeKeptInALocalAndDropped() throws Exception {
        assertEquals(List.of(10, 12), defectLines("C_RULE_ID_RETURN_CODE", "r.c",
                "int g(void)",
                "{",
                "    int r = ERR_FAIL;",
                "    return r;",
                "}",
                "void h(int c)",
                "{",
                "    if (g() != 0) {",
                "        c++;",
                "        g();",
                "    }",
                "    g();",
                "}"));
    }
}
