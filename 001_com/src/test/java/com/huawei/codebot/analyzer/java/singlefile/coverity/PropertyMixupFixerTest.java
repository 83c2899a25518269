package com.huawei.codebot.analyzer.java.singlefile.coverity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyMixupFixerTest {
    @TempDir
    Path dir;

    @Test
    void reportsAGetterOfANestedClassOnce() throws Exception {
        Path file = Files.write(dir.resolve("Outer.java"), String.join("\n",
            "class Outer {",
            "    private String id;",
            "",
            "    static class Inner {",
            "        private String id;",
            "",
            "        String getName() {",
            "            return id;",
            "        }",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        PropertyMixupFixer fixer = new PropertyMixupFixer();
        fixer.setCurrentFilePath(file.toString());
        List<DefectInstance> defects = fixer.detectDefectsForSingleFile(file.toString(),
            JavaCodeAnalyzer.extractJavaClassInfo(file.toString()).get());
        assertEquals(List.of("7:Getting 'id' in a method named 'getName' is suspicious"),
            defects.stream().map(d -> d.getMainBuggyLineNumber() + ":" + d.getMessage()).collect(Collectors.toList()));
    }
}
