/*
 * Checks the struct and union initialiser rule: which lines are flagged, how the fix splits
 * members, and that for loops near struct names are left alone.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.structunioninit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * StructUnionInit: one member initialization a line.
 */
class StructUnionInitFixerTest extends CxxRuleCase {
    @Test
    void aLineWithSeveralMembersIsFlaggedOnce() throws Exception {
        assertEquals(List.of(1, 2), defectLines("StructUnionInit", "s.c",
                "struct S s = {.a = 1, .b = 2};",
                "struct S t = {.a = 1, .b = 2,",
                "    .c = 3",
                "};"));
    }

    @Test
    void aNestedBraceInitializerKeepsTheRestOfTheLine() throws Exception {
        // The fix puts each top-level member on its own line but keeps the nested {1, 2} together
        // up to its closing }, so .b spans two lines. Lines are joined with the platform
        // separator, and the text ends with \n.
        assertEquals(String.join(System.lineSeparator(), "struct S s = {", "    .a = 1,", "    .b = {1,", "    2},",
                "    .c = 3};") + "\n", fixedText("StructUnionInit", "s.c", "struct S s = {.a = 1, .b = {1, 2}, .c = 3};"));
    }

    @Test
    void forLoopsAfterAStructDeclarationOrFunctionHeaderAreLeftAlone() throws Exception {
        // Struct declarations before a for loop inside a function must not make the loop look like
        // an initialiser.
        assertEquals(List.of(), defectLines("StructUnionInit", "s.c",
                "void f(void)",
                "{",
                "    struct S s;",
                "    struct S *p;",
                "    int i;",
                "    for (i = 0; i < 2; i++) {",
                "    }",
                "}"));
        // Functions returning struct S pointers, with the brace on the next line or on the same
        // line, are each followed by a for loop; neither case is reported.
        assertEquals(List.of(), defectLines("StructUnionInit", "s.c",
                "struct S *f(struct S *p)",
                "{",
                "    int i;",
                "    for (i = 0; i < 2; i++) {",
                "    }",
                "    return p;",
                "}",
                "struct S *g(struct S *p) {",
                "    int i;",
                "    for (i = 0; i < 2; i++) {",
                "    }",
                "    return p;",
                "}"));
    }
}
