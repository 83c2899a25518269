package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.method;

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

class OptionalFixerTest {
    @TempDir
    Path dir;

    @Test
    void reportsNullOptionalAssignmentAndOptionalCollectionReturn() throws Exception {
        Path file = Files.write(dir.resolve("Opt.java"), String.join("\n",
            "package com.demo;",
            "",
            "import java.util.List;",
            "import java.util.Optional;",
            "",
            "public class Opt {",
            "    public Optional<List<String>> names() {",
            "        Optional<String> first = null;",
            "        return Optional.empty();",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        OptionalFixer fixer = new OptionalFixer();
        fixer.setCurrentFilePath(file.toString());
        List<DefectInstance> defects = fixer.detectDefectsForSingleFile(file.toString(),
            JavaCodeAnalyzer.extractJavaClassInfo(file.toString()).get());
        assertEquals(List.of("7:Do not return Optional collection in methods", "8:Do not assign 'null' to Optional object"),
            defects.stream().map(d -> d.getMainBuggyLineNumber() + ":" + d.getMessage()).sorted()
                .collect(Collectors.toList()));
    }
}
