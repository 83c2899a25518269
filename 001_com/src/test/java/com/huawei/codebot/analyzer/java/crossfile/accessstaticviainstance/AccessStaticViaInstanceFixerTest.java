/*
 * Writes two Java files to a temporary folder and analyses both in the shared JavaAnalyzerHub with
 * a ClassMemberAnalyzer observer. Only then does it run AccessStaticViaInstanceFixer on User.java
 * alone and check which calls it reports.
 */
package com.huawei.codebot.analyzer.java.crossfile.accessstaticviainstance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.crossfile.global.ClassMemberAnalyzer;
import com.huawei.codebot.analyzer.java.crossfile.global.JavaAnalyzerHub;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessStaticViaInstanceFixerTest {
    @TempDir
    Path dir;

    /**
     * Only the calls whose argument types pick the static overload of the other file's class are
     * reported.
     */
    @Test
    void reportsOnlyCallsResolvedToAStaticOverload() throws Exception {
        // Tool has a static pick(String) and an instance pick(int), so the overload a call
        // resolves to decides whether it is a static call.
        Path tool = Files.write(dir.resolve("Tool.java"), String.join("\n",
            "package com.demo.util;",
            "",
            "public class Tool {",
            "    public static String pick(String value) {",
            "        return value;",
            "    }",
            "",
            "    public int pick(int value) {",
            "        return value;",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        Path user = Files.write(dir.resolve("User.java"), String.join("\n",
            "package com.demo;",
            "",
            "import com.demo.util.Tool;",
            "",
            "public class User {",
            "    private Tool tool = new Tool();",
            "",
            "    public void use(long count) {",
            "        tool.pick(3);",
            "        tool.pick(\"a\" + count);",
            "        new Tool().pick(null);",
            "        tool.pick(count);",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        // The hub is released before getInstance, so this test works on a hub it sets up itself
        // rather than one left by another test.
        JavaAnalyzerHub.releaseInstance();
        JavaAnalyzerHub hub = JavaAnalyzerHub.getInstance();
        // The observer is added before analyze so that it takes part in that analysis.
        hub.addObserver(new ClassMemberAnalyzer());
        hub.analyze(Arrays.asList(tool.toString(), user.toString()));

        AccessStaticViaInstanceFixer fixer = new AccessStaticViaInstanceFixer();
        List<DefectInstance> defects = fixer.detectDefectsForSingleFile(user.toString(),
            JavaCodeAnalyzer.extractJavaClassInfo(user.toString()).get());
        assertEquals(Arrays.asList(10, 11),
            defects.stream().map(DefectInstance::getMainBuggyLineNumber).sorted().collect(Collectors.toList()));
    }
}
