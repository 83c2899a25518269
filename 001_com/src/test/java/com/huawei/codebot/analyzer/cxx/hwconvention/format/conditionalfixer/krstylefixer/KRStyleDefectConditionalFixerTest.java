/*
 * Checks brace placement of function definitions, including a body that holds only a comment.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.krstylefixer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * C_RULE_ID_KR_STYLE on function bodies.
 */
class KRStyleDefectConditionalFixerTest extends CxxRuleCase {
    @Test
    void functionBraceOnSignatureLineWithCommentOnlyBody() throws Exception {
        assertEquals(List.of(1, 4), defectLines("C_RULE_ID_KR_STYLE", "k.c",
                "int f(void) {",
                "    /* nothing yet */",
                "}",
                "int g(void) {",
                "    return 1;",
                "}"));
        // With the { on its own line, the comment-only body gives no defect.
        assertEquals(List.of(), defectLines("C_RULE_ID_KR_STYLE", "ok.c",
                "int f(void)",
                "{",
                "    /* nothing yet */",
                "}"));
    }
}
