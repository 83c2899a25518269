package com.huawei.codebot.analyzer.java.crossfile.global;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.dispatcher.helper.ArgParserImpl4Java;
import com.huawei.codebot.dispatcher.helper.Entry4JavaCLI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AccessStaticViaInstance, whose receivers the class inferencer tells from class names, run with
 * fixing as the check-and-fix entry does.
 */
class ClassInferencerTest {
    private static final String USER = String.join("\n",
        "package com.demo;",
        "",
        "import java.util.*;",
        "import com.demo.util.Tool;",
        "",
        "public class User {",
        "    private Tool tool = new Tool();",
        "",
        "    public void use(List<String> names) {",
        "        tool.pick(\"a\"); tool.picked();",
        "    }",
        "}",
        "");

    @TempDir
    Path dir;

    /**
     * A file with a wildcard import still has its calls through variables reported, and a call is
     * rewritten without touching a longer name on its line that starts the same way.
     */
    @Test
    void fixRewritesOnlyTheStaticCallThroughAnInstance() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        Files.write(repo.resolve("Tool.java"), String.join("\n",
            "package com.demo.util;",
            "",
            "public class Tool {",
            "    public static String pick(String value) {",
            "        return value;",
            "    }",
            "",
            "    public boolean picked() {",
            "        return true;",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        Files.write(repo.resolve("User.java"), USER.getBytes(StandardCharsets.UTF_8));
        JavaAnalyzerHub.releaseInstance();
        new Entry4JavaCLI(new ArgParserImpl4Java(new String[] {"-repoid", "r1", "-repo-path", repo.toString(),
            "-fixedfilepath", dir.resolve("fixed").toString(), "-ruleset", "AccessStaticViaInstance"})
            .getFixBotArguments()).doProcessing();
        assertEquals(USER.replace("tool.pick(", "Tool.pick("),
            Files.readString(dir.resolve("repo_fixedtmpfolder").resolve("User.java")));
    }
}
