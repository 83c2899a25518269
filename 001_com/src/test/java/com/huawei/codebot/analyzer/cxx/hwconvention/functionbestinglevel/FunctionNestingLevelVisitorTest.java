package com.huawei.codebot.analyzer.cxx.hwconvention.functionbestinglevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An if with no code line above it does not abort the check of its file.
 */
class FunctionNestingLevelVisitorTest extends CxxRuleCase {
    private static final String[] TOO_DEEP = {
        "void g(int a)",
        "{",
        "    if (a) {",
        "        while (a) {",
        "            for (;;) {",
        "                if (a) {",
        "                    a--;",
        "                }",
        "            }",
        "        }",
        "    }",
        "}"
    };

    private static String[] after(String... head) {
        String[] lines = new String[head.length + TOO_DEEP.length];
        System.arraycopy(head, 0, lines, 0, head.length);
        System.arraycopy(TOO_DEEP, 0, lines, head.length, TOO_DEEP.length);
        return lines;
    }

    @Test
    void ifWithNoCodeLineAbove() throws Exception {
        assertEquals(List.of(7), defectLines("C_RULE_ID_FUNCTION_NESTING_LEVEL", "first.c",
                after("void f(int a) { if (a) { a++; } }")));
        assertEquals(List.of(8), defectLines("C_RULE_ID_FUNCTION_NESTING_LEVEL", "second.c",
                after("// f", "void f(int a) { if (a) { a++; } }")));
    }
}
