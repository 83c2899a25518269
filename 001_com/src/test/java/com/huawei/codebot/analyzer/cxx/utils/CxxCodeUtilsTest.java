/*
 * Checks the extern-has-include rule on headers whose extern "C" line carries block comments
 * between its tokens.
 */
package com.huawei.codebot.analyzer.cxx.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The comment removal of CxxCodeUtils, as C_RULE_ID_EXTERN_HAS_INCLUDE reads an extern "C" line.
 */
class CxxCodeUtilsTest extends CxxRuleCase {
    private static final String RULE = "C_RULE_ID_EXTERN_HAS_INCLUDE";

    @Test
    void includeInExternCWrittenBetweenComments() throws Exception {
        assertEquals(List.of(2), defectLines(RULE, "commented.h",
                "extern /* linkage */ \"C\" /* begin */ {",
                "#include \"a.h\"",
                "}"));
        // An include placed above the block is outside it and is not reported.
        assertEquals(List.of(), defectLines(RULE, "outside.h",
                "#include \"a.h\"",
                "extern /* linkage */ \"C\" /* begin */ {",
                "int f(void);",
                "}"));
    }
}
