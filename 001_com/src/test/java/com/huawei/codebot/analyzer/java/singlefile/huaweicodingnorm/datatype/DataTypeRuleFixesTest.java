package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.dispatcher.helper.ArgParserImpl4Java;
import com.huawei.codebot.dispatcher.helper.Entry4JavaCLI;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data type rules report the right literals and calls, and their fixes, run as the
 * check-and-fix entry does, keep the program's values and compile.
 */
class DataTypeRuleFixesTest {
    @TempDir
    Path dir;

    @Test
    void fileSeparatorFixKeepsTrailingSeparatorsAndEscapes() throws Exception {
        assertEquals(String.join("\n",
            "import java.io.File;",
            "",
            "class A {",
            "    void a() {",
            "        new File(\"C:\" + File.separator + \"temp\" + File.separator);",
            "        new File(File.separator);",
            "        new File(\"C:\" + File.separator + \"a\\\"b\" + File.separator + \"数据\");",
            "    }",
            "}",
            ""), fixed("FileSeparator", String.join("\n",
            "import java.io.File;",
            "",
            "class A {",
            "    void a() {",
            "        new File(\"C:\\\\temp\\\\\");",
            "        new File(\"\\\\\");",
            "        new File(\"C:\\\\a\\\"b\\\\数据\");",
            "    }",
            "}",
            "")));
    }

    @Test
    void fileSeparatorFollowsEachVariablesOwnLiterals() throws Exception {
        assertEquals(List.of("4", "8", "9"), detected(new FileSeparatorFixer(), String.join("\n",
            "import java.io.File;",
            "",
            "class A {",
            "    private String base = \"C:\\\\data\";",
            "    private String other = base;",
            "",
            "    void a() {",
            "        String p = \"x\\\\one\";",
            "        p = \"y\\\\two\";",
            "        new File(p);",
            "        other = \"D:\\\\more\";",
            "        new File(base);",
            "    }",
            "}",
            "")).stream().map(defect -> defect.substring(0, defect.indexOf(':'))).collect(Collectors.toList()));
    }

    @Test
    void lineSeparatorFixKeepsEveryBreak() throws Exception {
        assertEquals(String.join("\n",
            "class A {",
            "    void a(String a, String b) {",
            "        System.out.println(\"x\" + System.lineSeparator() + System.lineSeparator() + \"y\");",
            "        System.out.println(a + \" \" + b + System.lineSeparator());",
            "    }",
            "}",
            ""), fixed("LineSeparator", String.join("\n",
            "class A {",
            "    void a(String a, String b) {",
            "        System.out.println(\"x\\n\\ny\");",
            "        System.out.println(a + \" \" + b + \"\\n\");",
            "    }",
            "}",
            "")));
    }

    @Test
    void computeCastFixKeepsTypesAndNames() throws Exception {
        assertEquals(String.join("\n",
            "import java.math.BigDecimal;",
            "",
            "class A {",
            "    void a(int i, long n) {",
            "        double x1 = (double) i + (double) 1;",
            "        System.out.println(new BigDecimal(n).multiply(new BigDecimal(1.5)).doubleValue());",
            "    }",
            "}",
            ""), fixed("ComputeCast", String.join("\n",
            "class A {",
            "    void a(int i, long n) {",
            "        double x1 = i + 1;",
            "        System.out.println(n * 1.5);",
            "    }",
            "}",
            "")));
    }

    @Test
    void localeFixChangesOnlyTheFlaggedCall() throws Exception {
        assertEquals(String.join("\n",
            "import java.util.Locale;",
            "",
            "class A {",
            "    String a(double v, String s) {",
            "        String a = String.format(Locale.ROOT, \"%8.2f\", v) + s.format(\"%s\", v);",
            "        return String",
            "                .format(Locale.ROOT, \"%d\", 3) + a;",
            "    }",
            "}",
            ""), fixed("Locale", String.join("\n",
            "class A {",
            "    String a(double v, String s) {",
            "        String a = String.format(\"%8.2f\", v) + s.format(\"%s\", v);",
            "        return String",
            "                .format(\"%d\", 3) + a;",
            "    }",
            "}",
            "")));
    }

    @Test
    void detectionSurvivesSameNamedCallsWithoutArguments() throws Exception {
        assertEquals(List.of(), detected(new CharsetNameFixer(), String.join("\n",
            "class A {",
            "    static class InputStreamReader {",
            "    }",
            "",
            "    Object a() {",
            "        return new InputStreamReader();",
            "    }",
            "}",
            "")));
        assertEquals(List.of("8:It should use 'instanceof' before typecasting"), detected(new TypeCastFixer(),
            String.join("\n",
            "class A {",
            "    boolean isAssignableFrom() {",
            "        return true;",
            "    }",
            "",
            "    Object a(A z) {",
            "        if (z.isAssignableFrom()) {",
            "            return (String) z.a(z);",
            "        }",
            "        return null;",
            "    }",
            "}",
            "")));
    }

    /** Detects with one fixer in a file A.java; returns "line:message" sorted. */
    private List<String> detected(JavaGenericDefectFixer fixer, String source) throws Exception {
        Path file = Files.write(Files.createDirectories(dir.resolve("detect")).resolve("A.java"),
            source.getBytes(StandardCharsets.UTF_8));
        fixer.setCurrentFilePath(file.toString());
        fixer.setLineBreak("\n");
        return fixer.detectDefectsForSingleFile(file.toString(), JavaCodeAnalyzer.extractJavaClassInfo(file.toString())
            .get()).stream().map(d -> d.getMainBuggyLineNumber() + ":" + d.getMessage()).sorted()
            .collect(Collectors.toList());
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
