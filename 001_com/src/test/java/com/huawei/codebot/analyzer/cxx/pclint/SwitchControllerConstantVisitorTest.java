/*
 * Runs four rules through defectLines of CxxRuleCase, each on one source holding several cases, so
 * a single expected list shows which cases are reported and which pass.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * PC-lint style rules on constants, bit-fields, returns and case labels.
 */
class SwitchControllerConstantVisitorTest extends CxxRuleCase {
    @Test
    void switchControllerConstant() throws Exception {
        assertEquals(List.of(13), defectLines("C_RULE_ID_SWITCH_CONTROLLER_CONSTANT", "s.c",
                "void f(int x)",
                "{",
                "    switch (-1) {",
                "        case -1:",
                "            x++;",
                "            break;",
                "    }",
                "    switch (-0x10) {",
                "        case 1:",
                "            x++;",
                "            break;",
                "    }",
                "    switch (-2) {",
                "        case 2:",
                "            x++;",
                "            break;",
                "    }",
                "    switch (3)",
                "        case 3:",
                "            x++;",
                "}"));
    }

    @Test
    void bitFieldSizeExceed() throws Exception {
        assertEquals(List.of(3, 4), defectLines("C_RULE_ID_BIT_FIELD_SIZE_EXCEED", "b.c",
                "struct s {",
                "    unsigned int a : 4u;",
                "    unsigned int b : 0x21;",
                "    unsigned int c : 40;",
                "    unsigned int d : 32;",
                "};"));
    }

    @Test
    void functionWithoutReturn() throws Exception {
        assertEquals(List.of(6, 9), defectLines("C_RULE_ID_FUNCTION_WITHOUT_RETURN", "r.cpp",
                "class A {",
                "public:",
                "    A() { x = 0; }",
                "    ~A() { x = 1; }",
                "    int x;",
                "    unsigned get() const { if (x) { return 1; } }",
                "};",
                "A::A(int y) { x = y; }",
                "void *h(int a) { if (a) { return 0; } }",
                "long g(int a) { if (a) { return 1; } return 0; }"));
    }

    @Test
    void caseDefaultInLoop() throws Exception {
        assertEquals(List.of(10), defectLines("C_RULE_ID_CASE_DEFAULT_IN_LOOP", "c.c",
                "void f(int x, int y)",
                "{",
                "    switch (x) {",
                "        case 0:",
                "            if (y) {",
                "        case 3:",
                "                y++;",
                "            }",
                "            while (y) {",
                "        case 1:",
                "                y--;",
                "            }",
                "            break;",
                "        default:",
                "            break;",
                "    }",
                "}"));
    }
}
