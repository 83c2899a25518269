/*
 * Builds functions made of a chain of independent ifs and asserts whether the rule on the number
 * of non-cyclic paths reports them. Each if doubles the path count.
 */
package com.huawei.codebot.analyzer.cxx.his;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NonCyclePathLimitedCheckerTest extends CxxRuleCase {
    private static String[] functionWithIfs(int count) {
        List<String> lines = new ArrayList<>();
        lines.add("int f(int a)");
        lines.add("{");
        lines.add("    int n = 0;");
        for (int i = 0; i < count; i++) {
            lines.add("    if (a > " + i + ") n++;");
        }
        lines.add("    return n;");
        lines.add("}");
        return lines.toArray(new String[0]);
    }

    @Test
    void pathsOfManySequentialIfs() throws Exception {
        // 2^32 paths, which an int product wraps to 0.
        assertEquals(List.of(1), defectLines("C_RULE_ID_NONCYCLE_PATH_LIMITED", "many.c", functionWithIfs(32)));
        // Six ifs give 64 paths, which the test expects to pass.
        assertEquals(List.of(), defectLines("C_RULE_ID_NONCYCLE_PATH_LIMITED", "few.c", functionWithIfs(6)));
    }

    @Test
    void functionInANamespace() throws Exception {
        List<String> lines = new ArrayList<>(List.of("namespace demo {"));
        lines.addAll(List.of(functionWithIfs(7)));
        lines.add("}");
        assertEquals(List.of(2), defectLines("C_RULE_ID_NONCYCLE_PATH_LIMITED", "ns.cpp", lines.toArray(new String[0])));
    }
}
