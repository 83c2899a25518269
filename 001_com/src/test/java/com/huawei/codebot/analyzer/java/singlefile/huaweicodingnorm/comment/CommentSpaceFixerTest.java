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
 * The fixes of the comment rules, run as the check-and-fix entry does, keep the code around the
 * comment they change.
 */
class CommentSpaceFixerTest {
    @TempDir
    Path dir;

    @Test
    void spaceFixKeepsTheCodeAfterABlockComment() throws Exception {
        assertEquals(String.join("\n",
            "class A {",
            "    int a = 1; /* one */ int b = 2;",
            "    int c = 3; /* three",
            "     * more */ int d = 4;",
            "}",
            ""), fixed("CommentSpace", String.join("\n",
            "class A {",
            "    int a = 1; /*one*/ int b = 2;",
            "    int c = 3; /* three",
            "     * more*/ int d = 4;",
            "}",
            "")));
    }

    @Test
    void codeInCommentFixDeletesOnlyTheCodeLine() throws Exception {
        assertEquals(String.join("\n",
            "class A {",
            "    /*",
            "     * the old way",
            "     */",
            "    int a = 1;",
            "    int b = 2;",
            "}",
            ""), fixed("CodeInComment", String.join("\n",
            "class A {",
            "    /*",
            "     * the old way",
            "     * int a = 0;",
            "     */",
            "    int a = 1;",
            "    int b = 2;",
            "}",
            "")));
    }

    /** Runs one rule with fixing on a file A.java and returns the fixed copy. */
    private String fixed(String rule, String source) throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        Files.write(repo.resolve("A.java"), source.getBytes(StandardCharsets.UTF_8));
        new Entry4JavaCLI(new ArgParserImpl4Java(new String[] {"-repoid", "r1", "-repo-path", repo.toString(),
            "-fixedfilepath", dir.resolve("fixed").toString(), "-ruleset", rule}).getFixBotArguments()).doProcessing();
        return Files.readString(dir.resolve("repo_fixedtmpfolder").resolve("A.java"));
    }
}
