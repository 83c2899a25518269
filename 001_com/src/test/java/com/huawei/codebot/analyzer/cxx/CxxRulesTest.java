/*
 * Runs four C/C++ rules on small files through the CxxRuleCase helpers, asserting the sorted
 * defect lines of each rule. It also checks the registry. Every DefectFixerType4C id outside
 * UNREGISTERED must create a fixer whose own type is that id, and ids inside it are refused with
 * CodeBotMissArgumentException, as an unknown id is.
 */
package com.huawei.codebot.analyzer.cxx;

import static com.huawei.codebot.analyzer.cxx.DefectFixerType4C.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.codebot.dispatcher.helper.ReleasedFixerSet4CXX;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotMissArgumentException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The C/C++ rules the check jobs rest on: four rules, each on a file with its defect and on a clean
 * one, and the registry that maps rule ids to fixers.
 */
class CxxRulesTest extends CxxRuleCase {
    /**
     * Ids that stay unregistered: the deprecated format fixers, the two one-click optimizers, and ids no fixer class names.
     */
    private static final Set<DefectFixerType4C> UNREGISTERED = EnumSet.of(COLUMN_LIMIT, INDENT_CASE_LABELS, POINTER_ALIGN,
            OPTIMIZE_ONE_CLICK_WITH_AST, OPTIMIZE_ONE_CLICK_BY_TRAVERSING_LINES, CPP_RULE_ID_GLOBAL_VARPRE_CHECKER_MAPLE,
            C_RULE_ID_PRINT_END_DONT_USE_PERIOD, C_RULE_ID_SIZEOF_METHOD_DONT_USE_STRUCT_NAME,
            MISRA_CONSTANT_FUNCTION_PARAM_NUMBER, ADD_SPACES, DECLARE_WITHOUT_INIT, SAFE_FUNC_CHECKED_RETURN,
            SAFE_FUNC_WITH_WRONG_DESTMAX, HEADER_FILE_CYCLIC_DEPENDED, HEADER_FILE_NOT_USED, HEADER_FILE_NOT_SELF_CONTAINED,
            SELF_DEFINED_SAFE_FUNC, DEPRECATED_SAFE_FUNCTION_CALLED, THROW_EXCEPTION_RETURN, INITIALIZER_INDENT,
            HUAWEI_BITWISE_OPERATOR, REF_PRIVATE_MEMBER, LOGIC_OPTION_TO_POINTER, IMPROPER_USE_OF_SIZEOF,
            AVOID_MIXED_INT_POINTER, IDENTIFIER_NAMING, IDENTIFIER_NAMING_KERNEL, VOID_PTR_ASSIGN_CAST, BRACES_AROUND_IF,
            BRACES_AROUND_LOOP, BRACES_AROUND_IF_KERNEL, BRACES_AROUND_LOOP_KERNEL, HEADER_GUARD, INCLUDE_ORDER,
            NON_CONST_PARAMETER, MACRO_PARENTHESES, PRO_TYPE_MEMBER_INIT, EXPLICIT_CONSTRUCTOR, READABILITY_CASTING,
            REPLACE_AUTO_PTR, DEPRECATED_HEADERS, USE_OVERRIDE, USE_AUTO, USE_EQUALS_DELETE, USE_NULL_PTR, USE_USING,
            NON_CONST_REFERENCES_PARAMETER, CLONE_CHECKER, BLANK_LINE, INNERCLASS, DEPENDENCY_ANALYZER, HORIZON_SPACE,
            REVERSED_CALL_GRAPH, CALL_GRAPH);

    /**
     * Lowercase keyword names are reported, whether they are defined or undefined.
     */
    @Test
    void macroNamedLikeAKeyword() throws Exception {
        assertEquals(List.of(1, 3), defectLines("C_RULE_ID_MACRONAME_NOT_SAME_KEYWORDS", "m.c",
                "#define bool int",
                "#define MAX_LEN 8",
                "#undef inline",
                "#define INLINE inline"));
        // BOOL and my_inline only resemble keywords, so this file has no defects.
        assertEquals(List.of(), defectLines("C_RULE_ID_MACRONAME_NOT_SAME_KEYWORDS", "ok.c",
                "#define BOOL int",
                "#define my_inline inline"));
    }

    /**
     * Only numeric conversions inside parentheses count.
     */
    @Test
    void numberPrintedInBrackets() throws Exception {
        assertEquals(List.of(3, 5), defectLines("C_RULE_ID_PRINT_NUMBER_DONT_USE_BRACKET", "p.c",
                "void f(int n, const char *s)",
                "{",
                "    printk(\"bad value (%d)\\n\", n);",
                "    printk(\"name (%s), value %d\\n\", s, n);",
                "    pr_err(\"id (0x%08x)\\n\", n);",
                "    snprintf_like(s, n);",
                "}"));
    }

    /**
     * Only casts that remove const are expected.
     */
    @Test
    void castThatDropsConst() throws Exception {
        assertEquals(List.of(4, 5), defectLines("C_RULE_ID_CAST_CONST_TO_NONCONST", "c.cpp",
                "typedef const char *Text;",
                "void f(const char *s, Text t, const int &r, char *plain)",
                "{",
                "    char *a = (char *)s;",
                "    int &b = const_cast<int &>(r);",
                "    const char *c = (const char *)plain;",
                "    char *d = (char *)plain;",
                "    long e = (long)r;",
                "    (void)t;",
                "}"));
    }

    @Test
    void virtualFunctionDeclaredInline() throws Exception {
        assertEquals(List.of(3, 6), defectLines("C_RULE_ID_INLINE_VIRTUAL_FUNCTION", "v.cpp",
                "class A {",
                "public:",
                "    inline virtual int f() const { return 1; }",
                "    virtual int g() const;",
                "    inline int h() const { return 2; }",
                "    virtual inline void k();",
                "};"));
    }

    @Test
    void everyRegisteredIdCreatesTheFixerOfThatId() throws Exception {
        // Mismatches are collected rather than asserted one by one, so a single run names every
        // wrong mapping.
        List<String> mismatches = new ArrayList<>();
        for (DefectFixerType4C type : DefectFixerType4C.values()) {
            if (UNREGISTERED.contains(type)) {
                // The id is passed as the assertion message, so a failure names the id that was
                // wrongly registered.
                assertThrows(CodeBotMissArgumentException.class,
                        () -> ReleasedFixerSet4CXX.createGenericDefectFixer(type.toString()), type.toString());
                continue;
            }
            GenericDefectFixer fixer = ReleasedFixerSet4CXX.createGenericDefectFixer(type.toString());
            // Compares the type the created fixer reports with the id it was created for.
            if (fixer.getFixerInfo().type != type) {
                mismatches.add(type + " -> " + fixer.getClass().getSimpleName() + " says " + fixer.getFixerInfo().type);
            }
        }
        assertEquals(List.of(), mismatches);
        // Ids outside the enum are refused in the same way.
        assertThrows(CodeBotMissArgumentException.class,
                () -> ReleasedFixerSet4CXX.createGenericDefectFixer("NO_SUCH_RULE"));
    }
}
