package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The brace position rule reports each misplaced brace or leading keyword once, and its fix, run
 * as the check-and-fix entry does, leaves balanced braces.
 */
class BracesPositionFixerTest extends JavaRuleCase {
    @Test
    void fixSplitsOneLineSwitchAtItsBraceAndKeepsBracesBalanced() throws Exception {
        assertEquals(String.join("\n",
            "class A {",
            "    void f(int x) {",
            "        if (x == 1) {",
            "            x++;",
            "        }",
            "        else {",
            "            x--;",
            "        }",
            "        while (x > 0) {",
            "            x--;",
            "        }",
            "        switch (x) {",
            "            case 1: x = 2; break; default: break;",
            "        }",
            "    }",
            "}",
            ""), fixed("BracesPosition", String.join("\n",
            "class A {",
            "    void f(int x) {",
            "        if (x == 1) {",
            "            x++; }",
            "        else",
            "        {",
            "            x--;",
            "        }",
            "        while (x > 0)",
            "        {",
            "            x--; }",
            "        switch (x) { case 1: x = 2; break; default: break; }",
            "    }",
            "}",
            "")));
    }

    @Test
    void eachLeadingElseIsReportedOnce() throws Exception {
        Path file = Files.write(dir.resolve("A.java"), String.join("\n",
            "class A {",
            "    void f(int x) {",
            "        if (x == 1) {",
            "            x++;",
            "        }",
            "        else if (x == 2) {",
            "            x--;",
            "        }",
            "        else {",
            "            x = 0;",
            "        }",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        BracesPositionFixer fixer = new BracesPositionFixer();
        fixer.setCurrentFilePath(file.toString());
        assertEquals(List.of(6, 9), fixer.detectDefectsForSingleFile(file.toString(),
            JavaCodeAnalyzer.extractJavaClassInfo(file.toString()).get()).stream()
            .map(d -> d.getMainBuggyLineNumber()).sorted().collect(Collectors.toList()));
    }
}
