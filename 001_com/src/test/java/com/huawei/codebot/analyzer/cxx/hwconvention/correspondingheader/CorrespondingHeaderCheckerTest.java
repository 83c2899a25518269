/*
 * Checks when an include of a source file counts as that file's own header.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.correspondingheader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

class CorrespondingHeaderCheckerTest extends CxxRuleCase {
    private static final String RULE = "C_RULE_ID_CORRESPONDING_HEADER";

    @Test
    void headerEndingInTheBaseNameIsNotTheOwnHeader() throws Exception {
        assertEquals(List.of(1), defectLines(RULE, "foo.c",
                "#include \"barfoo.h\"",
                "int f(void) { return 0; }"));
        // inc/foo.h has the base name foo after its directory part, so no defect is expected.
        assertEquals(List.of(), defectLines(RULE, "foo.c",
                "#include \"inc/foo.h\"",
                "int f(void) { return 0; }"));
    }
}
