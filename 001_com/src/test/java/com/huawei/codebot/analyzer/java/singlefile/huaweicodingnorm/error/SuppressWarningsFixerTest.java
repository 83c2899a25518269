package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.dispatcher.helper.ArgParserImpl4Java;
import com.huawei.codebot.dispatcher.helper.Entry4JavaCLI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fix of the SuppressWarnings rule, run as the check-and-fix entry does, removes only lines
 * that hold nothing but the annotation.
 */
class SuppressWarningsFixerTest {
    @TempDir
    Path dir;

    @Test
    void fixKeepsATypeHeaderOnTheAnnotationsLine() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        Files.write(repo.resolve("A.java"), String.join("\n",
            "@SuppressWarnings(\"all\") public class A {",
            "    @SuppressWarnings(\"unchecked\")",
            "    enum E { X }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        new Entry4JavaCLI(new ArgParserImpl4Java(new String[] {"-repoid", "r1", "-repo-path", repo.toString(),
            "-fixedfilepath", dir.resolve("fixed").toString(), "-ruleset", "SuppressWarnings"}).getFixBotArguments())
            .doProcessing();
        assertEquals(String.join("\n",
            "@SuppressWarnings(\"all\") public class A {",
            "    enum E { X }",
            "}",
            ""), Files.readString(dir.resolve("repo_fixedtmpfolder").resolve("A.java")));
    }
}
