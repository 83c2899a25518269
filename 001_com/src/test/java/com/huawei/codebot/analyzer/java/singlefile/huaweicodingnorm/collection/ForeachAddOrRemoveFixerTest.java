package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.collection;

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

class ForeachAddOrRemoveFixerTest {
    @TempDir
    Path dir;

    /** A removal in an expression or an unbraced if ends the loop when its statement is followed by a break. */
    @Test
    void exemptsANestedRemovalFollowedByBreak() throws Exception {
        Path file = Files.write(dir.resolve("A.java"), String.join("\n",
            "import java.util.List;",
            "",
            "class A {",
            "    void drop(List<String> names, boolean strict) {",
            "        for (String name : names) {",
            "            if (name.isEmpty()) {",
            "                boolean gone = names.remove(name);",
            "                break;",
            "            }",
            "            if (name.isBlank()) {",
            "                if (strict) names.remove(name);",
            "                break;",
            "            }",
            "            if (name.length() > 9) names.remove(name);",
            "        }",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        ForeachAddOrRemoveFixer fixer = new ForeachAddOrRemoveFixer();
        fixer.setCurrentFilePath(file.toString());
        List<DefectInstance> defects = fixer.detectDefectsForSingleFile(file.toString(),
            JavaCodeAnalyzer.extractJavaClassInfo(file.toString()).get());
        assertEquals(List.of(14),
            defects.stream().map(DefectInstance::getMainBuggyLineNumber).collect(Collectors.toList()));
    }
}
