/*
 * Writes a generic base class and a subclass that names it by its fully qualified generic type,
 * analyses both in a new JavaAnalyzerHub, then runs OverrideAnnotationFixer on the subclass alone.
 */
package com.huawei.codebot.analyzer.java.crossfile.overrideannotation;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

class OverrideAnnotationFixerTest {
    @TempDir
    Path dir;

    @Test
    void reportsAMissingOverrideOfAQualifiedGenericSupertype() throws Exception {
        Path base = Files.write(dir.resolve("Base.java"), String.join("\n",
            "package com.demo.base;",
            "",
            "public class Base<T> {",
            "    public void run() {",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        // Child extends com.demo.base.Base<String> without an import, so the supertype can be
        // found only through the qualified name with its type argument.
        Path child = Files.write(dir.resolve("Child.java"), String.join("\n",
            "package com.demo;",
            "",
            "public class Child extends com.demo.base.Base<String> {",
            "    public void run() {",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        // The hub is released before getInstance, so this test analyses into a hub it sets up
        // itself.
        JavaAnalyzerHub.releaseInstance();
        JavaAnalyzerHub.getInstance().analyze(Arrays.asList(base.toString(), child.toString()));

        OverrideAnnotationFixer fixer = new OverrideAnnotationFixer();
        List<DefectInstance> defects = fixer.detectDefectsForSingleFile(child.toString(),
            JavaCodeAnalyzer.extractJavaClassInfo(child.toString()).get());
        assertEquals(List.of(4),
            defects.stream().map(DefectInstance::getMainBuggyLineNumber).collect(Collectors.toList()));
    }
}
