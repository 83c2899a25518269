package com.huawei.codebot.analyzer.cxx.hwconvention.reservedidentifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * One rule instance checks two files, as MainEntry4Cxx does: a defect of the second file on a line
 * already reported in the first is still reported.
 */
class ReservedIdentifiersCheckerTest extends CxxRuleCase {
    /** Checks two files of these lines with one instance of the rule; "file:line" of each defect. */
    private List<String> defectsOfTwoFiles(String rule, String... lines) throws Exception {
        return defectPlaces(rule, write("a.c", lines), write("b.c", lines));
    }

    @Test
    void reservedIdentifierInTheSecondFile() throws Exception {
        assertEquals(List.of("a.c:1", "b.c:1"), defectsOfTwoFiles("C_RULE_RESERVED_IDENTIFIERS_CHECKER",
                "int _Count;"));
    }

    @Test
    void fallThroughInTheSecondFile() throws Exception {
        assertEquals(List.of("a.c:4", "b.c:4"), defectsOfTwoFiles("C_RULE_ID_SWITCH_CASE_WITH_BREAK",
                "int f(int a)",
                "{",
                "    switch (a) {",
                "        case 1:",
                "            a++;",
                "        case 2:",
                "            return 3;",
                "        default:",
                "            return 0;",
                "    }",
                "}"));
    }
}
