/*
 * Runs two kernel rules through CxxRuleCase: defectLines checks one source for one rule, while
 * defectPlaces takes files already written with write and gives file:line pairs from a single run
 * over all of them.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Kernel rules: a function macro used as left value, and a fixer that checks several files in one run.
 */
class FuncMacroAsLeftValueCheckerTest extends CxxRuleCase {
    @Test
    void funcMacroAsLeftValue() throws Exception {
        assertEquals(List.of(5), defectLines("C_RULE_ID_FORBID_FUNCMACRO_AS_LEFTVALUE", "one.c",
                "#define GET(x) (x)",
                "void set(int v)",
                "{",
                "    int a;",
                "    GET(v) = 1;",
                "}"));
        // Here GET(v) is only compared with ==, and v++ changes the parameter itself, so nothing
        // is reported.
        assertEquals(List.of(), defectLines("C_RULE_ID_FORBID_FUNCMACRO_AS_LEFTVALUE", "cmp.c",
                "#define GET(x) (x)",
                "int count;",
                "int is_one(int v)",
                "{",
                "    v++;",
                "    return GET(v) == 1;",
                "}"));
    }

    @Test
    void localVariableCountInEachFileOfOneRun() throws Exception {
        String[] lines = {
            "void f(void)",
            "{",
            "    int a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11;",
            "}"};
        assertEquals(List.of("a.c:1", "b.c:1"), defectPlaces("C_RULE_ID_LOCAL_VARIABLE_COUNT_LIMIT",
                write("a.c", lines), write("b.c", lines)));
    }
}
