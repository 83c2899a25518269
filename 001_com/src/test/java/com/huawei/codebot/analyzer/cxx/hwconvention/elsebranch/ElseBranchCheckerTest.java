/*
 * Checks the else branch rule when an if is nested in the then-branch of another if.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.elsebranch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

class ElseBranchCheckerTest extends CxxRuleCase {
    @Test
    void ifNestedInThenBranchIsNoElseIfChain() throws Exception {
        assertEquals(List.of(5), defectLines("C_RULE_ELSE_BRANCH_CHECKER", "e.c",
                "void f(int a, int b)",
                "{",
                "    if (a) if (b) g();",
                "    if (a) {",
                "    } else if (b) {",
                "    }",
                "}"));
    }
}
