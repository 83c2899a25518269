package com.huawei.codebot.analyzer.cxx.hwconvention.functionbestinglevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The nesting-level rule: an if with no code line above it does not abort the check of its file, and
 * the second file of one run keeps its defect.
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

    /** One rule instance over two files, as MainEntry4Cxx runs it: the second file's defect is still reported. */
    @Test
    void tooDeepStatementInTheSecondFile() throws Exception {
        assertEquals(List.of("a.c:6", "b.c:6"), defectPlaces("C_RULE_ID_FUNCTION_NESTING_LEVEL",
                write("a.c", TOO_DEEP), write("b.c", TOO_DEEP)));
    }
}
