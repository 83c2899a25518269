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

class ConstantExpressionResultFixerTest {
    @TempDir
    Path dir;

    /** Of the operands compared with themselves, only the int variable gives a constant result. */
    @Test
    void reportsNoNanTestNorComparisonOfTwoCalls() throws Exception {
        Path file = Files.write(dir.resolve("A.java"), String.join("\n",
            "import java.util.Random;",
            "",
            "class A {",
            "    private float ratio;",
            "",
            "    boolean check(int count, double value, Random random) {",
            "        return value != value",
            "            || count == count",
            "            || this.ratio != this.ratio",
            "            || random.nextInt() == random.nextInt();",
            "    }",
            "}",
            "").getBytes(StandardCharsets.UTF_8));
        ConstantExpressionResultFixer fixer = new ConstantExpressionResultFixer();
        fixer.setCurrentFilePath(file.toString());
        List<DefectInstance> defects = fixer.detectDefectsForSingleFile(file.toString(),
            JavaCodeAnalyzer.extractJavaClassInfo(file.toString()).get());
        assertEquals(List.of(8),
            defects.stream().map(DefectInstance::getMainBuggyLineNumber).collect(Collectors.toList()));
    }
}
