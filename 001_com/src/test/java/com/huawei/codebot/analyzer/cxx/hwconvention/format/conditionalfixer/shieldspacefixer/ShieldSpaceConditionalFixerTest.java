/*
 * Checks spacing around the colons of case and default labels, both in a macro and in a function,
 * and around semicolons.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.shieldspacefixer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * C_RULE_ID_HORIZON_SPACE_SHIELD on colons of case labels and on semicolons.
 */
class ShieldSpaceConditionalFixerTest extends CxxRuleCase {
    private static final String RULE = "C_RULE_ID_HORIZON_SPACE_SHIELD";

    @Test
    void blankBeforeTheColonOfACaseOrDefaultLabel() throws Exception {
        assertEquals(List.of(2, 4, 10, 14), defectLines(RULE, "c.c",
                "#define SW(a) switch (a) { \\",
                "    case 1 : x(); break; \\",
                "    case 2: y = a ? 1 : 2; break; \\",
                "    default : break; }",
                "int x(void);",
                "int y;",
                "void f(int a)",
                "{",
                "    switch (a) {",
                "        case 1 :",
                "            break;",
                "        case 2: y = a ? 1 : 2;",
                "            break;",
                "        default :",
                "            break;",
                "    }",
                "}"));
    }

    @Test
    void blankBeforeOrNoBlankAfterASemicolon() throws Exception {
        assertEquals(List.of(5, 6), defectLines(RULE, "s.c",
                "int x(void);",
                "void f(void)",
                "{",
                "    int i;",
                "    for (i = 0;i < 3; i++) {",
                "        x() ;",
                "    }",
                "    for (;;) {",
                "        x(); x();",
                "    }",
                "}"));
    }
}
