/*
 * Checks the rule against non-const char pointers on prototypes and declarations. It compares both
 * the reported lines and the text that fixedText returns after the rewrite.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.charstar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Non-const char pointers and their rewrite to std::string.
 */
class NoUseCharStarCheckerTest extends CxxRuleCase {
    private static final String RULE = "CPP_RULE_ID_NO_USE_CHAR_STAR";

    @Test
    void returnTypeOfAPrototypeIsLeftAlone() throws Exception {
        assertEquals(List.of(2), defectLines(RULE, "p.cpp",
                "char *name(int id);",
                "void f(char *p);"));
        assertEquals(String.join("\n", "char *name(int id);", "void f(std::string p);", ""),
                fixedText(RULE, "p.cpp",
                        "char *name(int id);",
                        "void f(char *p);"));
    }

    @Test
    void declarationsWithMoreThanTheNameAreNotRewritten() throws Exception {
        // Only the parameter name and the bare local d become std::string. The typedef, the
        // two-name declaration, the initialised c, the array, the static and the parameter with a
        // default value all stay as written.
        assertEquals(String.join("\n", "typedef char *Text;", "void f(std::string name)", "{", "    char *a, *b;",
                        "    char *c = name;", "    char *names[4];", "    static char *last;", "    std::string d;", "}",
                        "void g(char *dst = 0);", ""),
                fixedText(RULE, "d.cpp",
                        "typedef char *Text;",
                        "void f(char *name)",
                        "{",
                        "    char *a, *b;",
                        "    char *c = name;",
                        "    char *names[4];",
                        "    static char *last;",
                        "    char *d;",
                        "}",
                        "void g(char *dst = 0);"));
    }
}
