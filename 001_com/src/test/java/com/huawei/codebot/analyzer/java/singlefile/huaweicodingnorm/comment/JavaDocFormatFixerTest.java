/*
 * Runs the Javadoc format rule through the command-line entry on one source file in a temporary
 * repo. The fixed copy, read from the repo's _fixedtmpfolder sibling, is compared with the
 * expected text.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.dispatcher.helper.ArgParserImpl4Java;
import com.huawei.codebot.dispatcher.helper.Entry4JavaCLI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JavaDocFormat run with fixing as the check-and-fix entry does.
 */
class JavaDocFormatFixerTest {
    /**
     * A fresh temporary directory per test holds the repo and both output paths.
     */
    @TempDir
    Path dir;

    /**
     * The reordered tags keep the other tags, and a parameter whose name starts another documented
     * one gets its own tag.
     */
    @Test
    void fixKeepsOtherTagsAndAddsTheTagOfAPrefixParameter() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        // In sum, the @param tag comes after @return and @since. The method set documents
        // sizeLimit but not size, whose name is a prefix of sizeLimit.
        Files.write(repo.resolve("A.java"), String.join("\n",
            "class A {",
            "    /**",
            "     * Sums.",
            "     *",
            "     * @return the sum",
            "     * @since 2.0",
            "     * @param value the value",
            "     */",
            "    int sum(int value) {",
            "        return value;",
            "    }",
            "",
            "    /**",
            "     * Sets.",
            "     *",
            "     * @param sizeLimit the limit",
            "     */",
            "    void set(int size, int sizeLimit) {",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        new Entry4JavaCLI(new ArgParserImpl4Java(new String[] {"-repoid", "r1", "-repo-path", repo.toString(),
            "-fixedfilepath", dir.resolve("fixed").toString(), "-ruleset", "JavaDocFormat"}).getFixBotArguments())
            .doProcessing();
        // The @param tag moves ahead of @return and @since, which keep their order. The parameter
        // size gets its own tag after the existing one, with its name as the text, so the tag for
        // sizeLimit does not count as documenting size.
        assertEquals(String.join("\n",
            "class A {",
            "    /**",
            "     * Sums.",
            "     *",
            "     * @param value the value",
            "     * @return the sum",
            "     * @since 2.0",
            "     */",
            "    int sum(int value) {",
            "        return value;",
            "    }",
            "",
            "    /**",
            "     * Sets.",
            "     *",
            "     * @param sizeLimit the limit",
            "     * @param size size",
            "     */",
            "    void set(int size, int sizeLimit) {",
            "    }",
            "}",
            ""), Files.readString(dir.resolve("repo_fixedtmpfolder").resolve("A.java")));
    }
}
