/*
 * Checks that lines inside a block comment are not counted towards the function size limit,
 * including when the comment opens after code on the same line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.functionsize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Comment lines do not count as code, also when the comment opens after code.
 */
class FunctionSizeCheckerTest extends CxxRuleCase {
    private List<Integer> functionWith(String opening, int bodyLines) throws Exception {
        List<String> lines = new ArrayList<>(List.of("void f(void)", "{", opening));
        for (int i = 0; i < bodyLines; i++) {
            lines.add("       line " + i);
        }
        lines.addAll(List.of("    */", "    a++;", "}"));
        return defectLines("C_RULE_ID_FUNCTION_SIZE", "f.c", lines.toArray(new String[0]));
    }

    @Test
    void blockCommentOpenedAfterCode() throws Exception {
        assertEquals(List.of(), functionWith("    int a = 0; /* start", 55));
        assertEquals(List.of(1), functionWith("    int a = 0; // start", 55));
    }
}
