package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.dispatcher.helper.ArgParserImpl4Java;
import com.huawei.codebot.dispatcher.helper.Entry4JavaCLI;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The brace position rule reports each misplaced brace or leading keyword once, and its fix, run
 * as the check-and-fix entry does, leaves balanced braces.
 */
class BracesPositionFixerTest {
    @TempDir
    Path dir;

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
            ""), fixed(String.join("\n",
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

    /** Runs the rule with fixing on a file A.java and returns the fixed copy. */
    private String fixed(String source) throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        Files.write(repo.resolve("A.java"), source.getBytes(StandardCharsets.UTF_8));
        new Entry4JavaCLI(new ArgParserImpl4Java(new String[] {"-repoid", "r1", "-repo-path", repo.toString(),
            "-fixedfilepath", dir.resolve("fixed").toString(), "-ruleset", "BracesPosition"}).getFixBotArguments())
            .doProcessing();
        return Files.readString(dir.resolve("repo_fixedtmpfolder").resolve("A.java"));
    }
}
