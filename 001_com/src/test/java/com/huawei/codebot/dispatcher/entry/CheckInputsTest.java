/*
 * Writes the inputs under a JUnit temporary folder and calls an entry with command-line-style
 * arguments. Each test then compares either the defects, rendered as `type path:line` by
 * `describe`, or the rewritten file. The analyzer hub is released before each test so no check
 * starts from a hub used by another test. The save entry's failure path runs in a child JVM
 * through ChildRun, because that path ends the process.
 */
package com.huawei.codebot.dispatcher.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.codebot.analyzer.java.crossfile.global.JavaAnalyzerHub;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The check entries on inputs met in real projects: a folder holding a dangling link, a file with
 * Windows line breaks, a file that is not there.
 */
class CheckInputsTest {
    @TempDir
    Path dir;

    @BeforeEach
    void freshAnalyzerHub() {
        // Releasing the hub before each test keeps one test's state out of the next.
        JavaAnalyzerHub.releaseInstance();
    }

    @Test
    void aFolderWithADanglingLinkIsStillChecked() throws Exception {
        Path java = Files.createDirectories(dir.resolve("java"));
        Files.write(java.resolve("Sample.java"), String.join("\n", "public class Sample {",
                "    private static final int maxSize = 10;", "}", "").getBytes(StandardCharsets.UTF_8));
        // The link targets a file that is never created, so `Gone.java` is dangling. The expected
        // list still holds only the `Sample.java` defect, so the link must not stop the folder
        // from being checked.
        Files.createSymbolicLink(java.resolve("Gone.java"), dir.resolve("nowhere.java"));
        List<BaseDefectInfo> javaDefects = CodeCheckIDE4Java.doCheck(new String[] {"-caller", "ide", "-ruleset",
            "ConstantName", "-filestocheck", java.toString()});
        assertEquals(List.of("ConstantName " + java.resolve("Sample.java") + ":2"), describe(javaDefects));

        Path cxx = Files.createDirectories(dir.resolve("cxx"));
        Files.write(cxx.resolve("a.cpp"), String.join("\n", "int check(int x)", "{", "    switch (x) {",
                "        case 1:", "            return 1;", "    }", "    return 0;", "}", "")
                .getBytes(StandardCharsets.UTF_8));
        // A dangling `.cpp` link is added so the same case is covered for the C/C++ entry, which
        // also needs an `-outputpath`.
        Files.createSymbolicLink(cxx.resolve("gone.cpp"), dir.resolve("nowhere.cpp"));
        List<BaseDefectInfo> cxxDefects = CodeCheckIDE4Cxx.doCheck(new String[] {"-caller", "ide", "-ruleset",
            "C_RULE_ID_SWITCH_DEFAULT", "-filestocheck", cxx.toString(), "-outputpath",
            dir.resolve("ide.json").toString()});
        assertEquals(List.of("C_RULE_ID_SWITCH_DEFAULT " + cxx.resolve("a.cpp") + ":3"), describe(cxxDefects));
    }

    @Test
    void jdtReformatKeepsWindowsLineBreaks() throws Exception {
        // The file is joined with CRLF so every line ends with Windows line breaks.
        Path file = Files.write(dir.resolve("Fmt.java"), String.join("\r\n", "package demo;", "",
                "public class Fmt {", "    public int same(int b)   {", "        if (b > 0) return  1;",
                "        return b;", "    }", "}", "").getBytes(StandardCharsets.UTF_8));
        // The range `4:7` covers the method `same`, whose one-line `if` the formatter splits.
        JDTReformatMain4Java.main(new String[] {"-caller", "codecheck", "-ruleset", "any", "-filestocheck",
            file.toString(), "-outputpath", dir.resolve("jdt.json").toString(), "-code-range", "4:7"});
        String formatted = Files.readString(file);
        // The split-off `return` must sit on its own CRLF-terminated line at twelve spaces.
        assertTrue(formatted.contains("\r\n            return 1;\r\n"), formatted);
        // Once every CRLF is removed, no bare LF may remain, so the formatter added no Unix line
        // breaks.
        assertFalse(formatted.replace("\r\n", "").contains("\n"), formatted);
    }

    @Test
    void saveEntryExitsWithAnErrorWhenTheCheckCannotRun() throws Exception {
        // `Missing.java` is never created. The child's user home is the temporary folder.
        ChildRun run = ChildRun.runMain(dir, Entry4Save.class, "ConstantName", dir.resolve("Missing.java").toString());
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("file or directory does not exist"), run.output);
    }

    /**
     * Renders each defect as `type path:startRow` so that lists can be compared directly with
     * `List.of(...)`.
     */
    private static List<String> describe(List<BaseDefectInfo> defects) {
        return defects.stream()
                .map(defect -> defect.getDefectType() + " " + defect.getBuggyFilePath() + ":"
                        + defect.getStartRowNumber())
                .collect(Collectors.toList());
    }
}
