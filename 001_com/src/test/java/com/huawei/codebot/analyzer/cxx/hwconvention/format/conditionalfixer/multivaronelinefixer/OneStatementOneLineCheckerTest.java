/*
 * Checks that statements sharing a line are reported even when the first one begins with a name
 * starting with for.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.multivaronelinefixer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * C_RULE_ID_ONE_STATEMENT_ONE_LINE and its exemption of for headers.
 */
class OneStatementOneLineCheckerTest extends CxxRuleCase {
    @Test
    void statementsAfterANameThatBeginsWithFor() throws Exception {
        assertEquals(List.of(3, 4), defectLines("C_RULE_ID_ONE_STATEMENT_ONE_LINE", "s.c",
                "void f(int a, int format)",
                "{",
                "    format = 1; a = 2;",
                "    a = 1; format = 2; a = 3;",
                "    for (a = 0; a < 2; a++) {",
                "        format++;",
                "    }",
                "}"));
    }
}
