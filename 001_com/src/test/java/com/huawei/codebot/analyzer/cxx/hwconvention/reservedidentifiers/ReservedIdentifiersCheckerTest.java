package com.huawei.codebot.analyzer.cxx.hwconvention.reservedidentifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;
import com.huawei.codebot.dispatcher.helper.ReleasedFixerSet4CXX;
import com.huawei.codebot.framework.GenericDefectFixer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * One rule instance checks two files, as MainEntry4Cxx does: a defect of the second file on a line
 * already reported in the first is still reported.
 */
class ReservedIdentifiersCheckerTest extends CxxRuleCase {
    /** Checks two files of these lines with one instance of the rule; "file:line" of each defect. */
    private List<String> defectsOfTwoFiles(String rule, String... lines) throws Exception {
        List<String> files = new ArrayList<>();
        for (String name : new String[] {"a.c", "b.c"}) {
            files.add(Files.write(tempDir.resolve(name),
                    (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)).toString());
        }
        GenericDefectFixer fixer = ReleasedFixerSet4CXX.createGenericDefectFixer(rule);
        fixer.setArguments(arguments);
        return fixer.detectDefectsForAllFiles(files).stream()
                .map(defect -> Paths.get(defect.getMainBuggyFilePath()).getFileName() + ":"
                        + defect.getMainBuggyLineNumber())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void reservedIdentifierInTheSecondFile() throws Exception {
        assertEquals(List.of("a.c:1", "b.c:1"), defectsOfTwoFiles("C_RULE_RESERVED_IDENTIFIERS_CHECKER",
                "int _Count;"));
    }

    @Test
    void tooDeepStatementInTheSecondFile() throws Exception {
        assertEquals(List.of("a.c:6", "b.c:6"), defectsOfTwoFiles("C_RULE_ID_FUNCTION_NESTING_LEVEL",
                "void g(int a)",
                "{",
                "    if (a) {",
                "        while (a) {",
                "            for (;;) {",
                "                if (a) {",
                "                    a--;",
                "                }",
                "            }",
                "        }",
                "    }",
                "}"));
    }

    @Test
    void fallThroughInTheSecondFile() throws Exception {
        assertEquals(List.of("a.c:4", "b.c:4"), defectsOfTwoFiles("C_RULE_ID_SWITCH_CASE_WITH_BREAK",
                "int f(int a)",
                "{",
                "    switch (a) {",
                "        case 1:",
                "            a++;",
                "        case 2:",
                "            return 3;",
                "        default:",
                "            return 0;",
                "    }",
                "}"));
    }
}
