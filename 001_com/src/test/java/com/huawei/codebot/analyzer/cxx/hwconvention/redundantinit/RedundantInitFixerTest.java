/*
 * Checks when an initialiser counts as redundant: it must be overwritten before any read.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.redundantinit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An initialiser read before any assignment is not redundant.
 */
class RedundantInitFixerTest extends CxxRuleCase {
    @Test
    void initialiserReadInTheLastSwitchGroup() throws Exception {
        assertEquals(List.of(7), defectLines("C_RULE_ID_REDUNDANT_INIT", "r.c",
                "int f(int c)",
                "{",
                "    int r;",
                "    switch (c) {",
                "        case 1:",
                "            r = 1;",
                "            int y = 0;",
                "            y = c;",
                "            r += y;",
                "            break;",
                "        default:",
                "            r = 2;",
                "            int x = c;",
                "            r += x;",
                "            break;",
                "    }",
                "    return r;",
                "}"));
    }
}
