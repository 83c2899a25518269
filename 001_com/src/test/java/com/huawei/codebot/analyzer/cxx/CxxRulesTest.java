package com.huawei.codebot.analyzer.cxx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.dispatcher.helper.ReleasedFixerSet4CXX;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotMissArgumentException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The C/C++ rules the check jobs rest on: the four rules that had no class, each on a file with
 * its defect and on a clean one, and the registry that maps rule ids to fixers.
 */
class CxxRulesTest {
    @TempDir
    Path tempDir;

    private FixBotArguments arguments;

    @BeforeEach
    void setUp() throws IOException {
        arguments = new FixBotArguments();
        arguments.setOnlyCheck(true);
        arguments.setOutputPath(tempDir.resolve("out.json").toString());
        CXXRuleOptions.setFixBotArguments(arguments);
        Path config = Files.createDirectories(tempDir.resolve("resources").resolve("config"));
        try (Stream<Path> files = Files.list(Paths.get("src", "main", "resources", "config"))) {
            for (Path file : files.collect(Collectors.toList())) {
                Files.copy(file, config.resolve(file.getFileName().toString()));
            }
        }
        System.setProperty("user.fixbot.dir", tempDir.toString());
    }

    private List<Integer> defectLines(String rule, String fileName, String... lines) throws Exception {
        Path file = Files.write(tempDir.resolve(fileName),
                (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        GenericDefectFixer fixer = ReleasedFixerSet4CXX.createGenericDefectFixer(rule);
        fixer.setArguments(arguments);
        List<DefectInstance> defects = fixer.detectDefectsForAllFiles(Collections.singletonList(file.toString()));
        defects.forEach(defect -> assertEquals(rule, defect.getDefectType()));
        return defects.stream().map(DefectInstance::getMainBuggyLineNumber).sorted().collect(Collectors.toList());
    }

    @Test
    void macroNamedLikeAKeyword() throws Exception {
        assertEquals(List.of(1, 3), defectLines("C_RULE_ID_MACRONAME_NOT_SAME_KEYWORDS", "m.c",
                "#define bool int",
                "#define MAX_LEN 8",
                "#undef inline",
                "#define INLINE inline"));
        assertEquals(List.of(), defectLines("C_RULE_ID_MACRONAME_NOT_SAME_KEYWORDS", "ok.c",
                "#define BOOL int",
                "#define my_inline inline"));
    }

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
        List<String> mismatches = new ArrayList<>();
        for (DefectFixerType4C type : DefectFixerType4C.values()) {
            GenericDefectFixer fixer;
            try {
                fixer = ReleasedFixerSet4CXX.createGenericDefectFixer(type.toString());
            } catch (CodeBotMissArgumentException unregistered) {
                assertTrue(unregistered.getMessage().contains(type.toString()), unregistered.getMessage());
                continue;
            }
            if (fixer.getFixerInfo().type != type) {
                mismatches.add(type + " -> " + fixer.getClass().getSimpleName() + " says " + fixer.getFixerInfo().type);
            }
        }
        assertEquals(List.of(), mismatches);
        assertThrows(CodeBotMissArgumentException.class,
                () -> ReleasedFixerSet4CXX.createGenericDefectFixer("NO_SUCH_RULE"));
    }
}
