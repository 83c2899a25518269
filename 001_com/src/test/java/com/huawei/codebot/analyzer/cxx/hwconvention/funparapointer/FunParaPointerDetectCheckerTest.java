/*
 * Checks which pointer parameters are reported when a parameter's name matches part of its type.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.funparapointer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * void pointers and pointer references are exempt whatever the parameter's name.
 */
class FunParaPointerDetectCheckerTest extends CxxRuleCase {
    @Test
    void exemptParameterNamedLikePartOfItsType() throws Exception {
        assertEquals(List.of(3), defectLines("CPP_RULE_ID_FUN_PARA_POINTER_DETECT", "p.cpp",
                "void f(void *v);",
                "void g(int *&i);",
                "void h(int *p);"));
    }
}
