/*
 * Checks that a line comment holding an assignment with a bitwise or is reported as commented-out
 * code.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.commentedoutcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommentedOutCodeFixerTest extends CxxRuleCase {
    @Test
    void commentedOutCodeWithPipe() throws Exception {
        assertEquals(List.of(2), defectLines("C_RULE_ID_CODE_IN_COMMENT", "c.c",
                "int a;",
                "// flags = mode | mask;",
                "int b;"));
    }
}
