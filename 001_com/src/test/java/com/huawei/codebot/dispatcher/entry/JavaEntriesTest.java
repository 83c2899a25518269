/*
 * Writes small sources into a temporary folder with `write` and runs each Java entry on them. Each
 * test then compares the report or the rewritten file with exact expectations. The analyzer hub is
 * released before each test so each run starts from a new one. The single-rule entry runs in a
 * child JVM, because it exits the process. The other entries run in this JVM, and their SARIF
 * output is validated against `CxxEntriesTest.SARIF_SCHEMA`.
 */
package com.huawei.codebot.dispatcher.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.codebot.analyzer.java.crossfile.global.JavaAnalyzerHub;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;
import com.networknt.schema.InputFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Java entries (check, check-and-fix, one-click format, reformat, rule regression) run on a
 * small project with known defects. Mains that only halt on errors run in this JVM; the failing
 * ones run in a child JVM.
 */
class JavaEntriesTest {
    private static final String SAMPLE = String.join("\n",
            "package com.demo;",
            "",
            "public class Sample {",
            "    private static final int maxSize = 10;",
            "",
            "    public void run(int x) {",
            "        try {",
            "            Thread.sleep(maxSize);",
            "        } catch (InterruptedException e) {",
            "        }",
            "    }",
            "}",
            "");

    private static final String BASE = String.join("\n",
            "package com.demo;",
            "",
            "public class Base {",
            "    public void greet(String name) {",
            "    }",
            "}",
            "");

    private static final String CHILD = String.join("\n",
            "package com.demo;",
            "",
            "public class Child extends Base {",
            "    public void greet(String name) {",
            "    }",
            "}",
            "");

    private static final String UNFORMATTED = String.join("\n",
            "package com.demo;",
            "",
            "public class Fmt {",
            "    public long pick(int a)   {",
            "\tlong big = 10l;   ",
            "        return big;",
            "    }",
            "",
            "    public int same(int b)   {",
            "        if (b > 0) return  1;",
            "        return b;",
            "    }",
            "}",
            "");

    @TempDir
    Path dir;

    @BeforeEach
    void freshAnalyzerHub() {
        // Each test starts from a new analyzer hub, so cross-file data read by one test does not
        // carry into the next.
        JavaAnalyzerHub.releaseInstance();
    }

    @Test
    void codeCheckReportsSingleAndCrossFileDefectsAsJsonAndSarif() throws Exception {
        Path sample = write("Sample.java", SAMPLE);
        write("Base.java", BASE);
        Path child = write("Child.java", CHILD);
        Path json = dir.resolve("out.json");
        // The whole folder is checked, so `Base.java` is available for the cross-file rule.
        CodeCheckMain4Java.main(new String[] {"-caller", "codecheck", "-ruleset", "ConstantName,OverrideAnnotation",
            "-filestocheck", dir.toString(), "-outputpath", json.toString()});
        Set<String> found = new HashSet<>();
        for (JsonElement defect : JsonParser.parseString(Files.readString(json)).getAsJsonArray()) {
            JsonObject obj = defect.getAsJsonObject();
            found.add(obj.get("defectType").getAsString() + "@" + obj.get("buggyFilePath").getAsString() + ":"
                + obj.get("mainBuggyLine").getAsInt());
        }
        // The report holds real paths, so the expected paths are resolved with `toRealPath` too.
        assertEquals(Set.of("ConstantName@" + sample.toRealPath() + ":4", "OverrideAnnotation@" + child.toRealPath() + ":4"),
            found);

        Path sarif = dir.resolve("out.sarif.json");
        CodeCheckMain4Java.main(new String[] {"-caller", "codecheck", "-ruleset", "ConstantName,OverrideAnnotation",
            "-filestocheck", dir.toString(), "-outputpath", sarif.toString(), "-outputsarifformat"});
        assertEquals(List.of(), CxxEntriesTest.SARIF_SCHEMA.validate(Files.readString(sarif), InputFormat.JSON));
        JsonObject report = JsonParser.parseString(Files.readString(sarif)).getAsJsonObject();
        assertEquals("2.1.0", report.get("version").getAsString());
        Set<String> results = new HashSet<>();
        for (JsonElement run : report.getAsJsonArray("runs")) {
            for (JsonElement result : run.getAsJsonObject().getAsJsonArray("results")) {
                JsonObject location = result.getAsJsonObject().getAsJsonArray("locations").get(0).getAsJsonObject()
                    .getAsJsonObject("physicalLocation");
                results.add(result.getAsJsonObject().get("ruleId").getAsString() + ":"
                    + location.getAsJsonObject("artifactLocation").get("uri").getAsString() + ":"
                    + location.getAsJsonObject("region").get("startLine").getAsInt());
            }
        }
        // In SARIF, each location is the file URI of the real path.
        assertEquals(Set.of("ConstantName:" + sample.toRealPath().toFile().toURI() + ":4",
            "OverrideAnnotation:" + child.toRealPath().toFile().toURI() + ":4"), results);
    }

    @Test
    void ideApiAndSaveEntryReportTheDefect() throws Exception {
        Path sample = write("Sample.java", SAMPLE);
        List<BaseDefectInfo> defects = CodeCheckIDE4Java.doCheck(new String[] {"-caller", "ide", "-ruleset", "EmptyCatch",
            "-filestocheck", sample.toString()});
        assertEquals(1, defects.size());
        assertEquals("EmptyCatch", defects.get(0).getDefectType());
        assertEquals(9, defects.get(0).getStartRowNumber());

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // The save entry takes a rule name and a file and prints one line per defect.
            Entry4Save.main(new String[] {"ConstantName", sample.toString()});
        } finally {
            System.setOut(stdout);
        }
        // The format is `path:line:column:message[rule]`. Column 30 is where `maxSize` starts: the
        // four-space indent plus `private static final int ` takes 29 characters.
        assertEquals(sample.toRealPath() + ":4:30:Should name constant 'maxSize' with uppercase letters and '_'[ConstantName]",
            printed.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    void singleRuleCliWritesFixedFilesAndRefusesAnUnknownRule() throws Exception {
        // Two declarators in one statement give two ConstantName defects.
        String twoConstants = SAMPLE.replace("maxSize = 10;", "maxSize = 10, minSize = 1;");
        Path source = write("repo/Sample.java", twoConstants);
        String[] common = {"-repoid", "demo", "-repo-path", dir.resolve("repo").toString(), "-fixedfilepath",
            dir.resolve("fixed").toString()};
        // `concat` appends the rule arguments to the shared repo arguments.
        ChildRun ok = ChildRun.runMain(dir, MainEntry4Java.class, concat(common, "-ruleset", "ConstantName"));
        assertEquals(0, ok.exitCode, ok.output);
        assertTrue(ok.output.contains("Defects fixed/detected: 2/2"), ok.output);
        assertEquals(twoConstants, Files.readString(source));
        // The fixed copy goes to `repo_fixedtmpfolder`, beside the repo, and both declarators are
        // renamed.
        assertEquals(twoConstants.replace("maxSize = 10, minSize", "MAX_SIZE = 10, MIN_SIZE"),
            Files.readString(dir.resolve("repo_fixedtmpfolder").resolve("Sample.java")));

        ChildRun unknown = ChildRun.runMain(dir, MainEntry4Java.class, concat(common, "-ruleset", "NoSuchRule"));
        assertEquals(1, unknown.exitCode, unknown.output);
        // The unknown rule must fail fixer creation with exit code 1.
        assertTrue(unknown.output.contains("Fail to create the given defect fixer of NoSuchRule"), unknown.output);
    }

    @Test
    void oneClickFormatEntriesRewriteTheFile() throws Exception {
        Path file = write("Fmt.java", UNFORMATTED);
        // In-place mode with `-filestocheck`: no tab may remain, and no space may come right
        // before a line break, because `(?s)` lets `.` cross lines. `10l` must become `10L`, with
        // one space before the method's brace.
        JavaOneClickFormat.main(new String[] {"-ruleset", "java-one-click-format", "-filestocheck", file.toString()});
        String formatted = Files.readString(file);
        assertFalse(formatted.contains("\t"), formatted);
        assertFalse(formatted.matches("(?s).*[ ]\n.*"), formatted);
        assertTrue(formatted.contains("long big = 10L;") && formatted.contains("public long pick(int a) {"), formatted);

        Path repo = Files.createDirectories(dir.resolve("repo"));
        Path kept = Files.write(repo.resolve("Fmt.java"), UNFORMATTED.getBytes(StandardCharsets.UTF_8));
        // Copy mode leaves the repo file as it was and writes the same formatted text to
        // `fixed_r1`.
        JavaOneClickFormat.main(new String[] {"-ruleset", "java-one-click-format", "-repo-path", repo.toString(),
            "-repoid", "r1", "-fixedfilepath", dir.resolve("fixed").toString(), "-copyandfixflagforoneclick"});
        assertEquals(UNFORMATTED, Files.readString(kept));
        assertEquals(formatted, Files.readString(dir.resolve("fixed_r1").resolve("Fmt.java")));

        Path other = write("Fmt2.java", UNFORMATTED.replace("class Fmt", "class Fmt2"));
        Path json = dir.resolve("format.json");
        // This entry fixes only the listed rules. `10l` becomes `10L` while the trailing spaces
        // stay, and only the UpperEllRule defect is reported.
        CodeCheckJavaOneClickFormat.main(new String[] {"-caller", "codecheck", "-ruleset", "UpperEllRule,ConstantName",
            "-filestocheck", other.toString(), "-outputpath", json.toString()});
        assertTrue(Files.readString(other).contains("long big = 10L;   "));
        JsonArray report = JsonParser.parseString(Files.readString(json)).getAsJsonArray();
        assertEquals(1, report.size());
        assertEquals("UpperEllRule", report.get(0).getAsJsonObject().get("defectType").getAsString());
    }

    @Test
    void reformatEntriesReportFixesAndJdtFormatsOnlyTheRange() throws Exception {
        Path file = write("Fmt.java", UNFORMATTED);
        Path ideaJson = dir.resolve("idea.json");
        IDEAReformatMain4Java.main(new String[] {"-caller", "codecheck", "-ruleset", "any", "-filestocheck",
            file.toString(), "-outputpath", ideaJson.toString()});
        // The IDEA reformat entry only reports and leaves the file unchanged.
        assertEquals(UNFORMATTED, Files.readString(file));
        Set<String> types = new HashSet<>();
        JsonParser.parseString(Files.readString(ideaJson)).getAsJsonArray()
            .forEach(defect -> types.add(defect.getAsJsonObject().get("defectType").getAsString()));
        // The report must include at least the tab, lower-case ell and trailing-space rules.
        assertTrue(types.containsAll(Arrays.asList("FileTabCharacter", "UpperEllRule", "WhitespaceNoTrailing")), types.toString());

        JDTReformatMain4Java.main(new String[] {"-caller", "codecheck", "-ruleset", "any", "-filestocheck",
            file.toString(), "-outputpath", dir.resolve("jdt.json").toString(), "-code-range", "9:12"});
        List<String> lines = Files.readAllLines(file);
        assertEquals("    public long pick(int a)   {", lines.get(3));
        assertTrue(lines.contains("    public int same(int b) {"), lines.toString());
        assertTrue(lines.contains("            return 1;"), lines.toString());
    }

    @Test
    void regressionRunWritesTheReport() throws Exception {
        // Three test cases go into one folder, and the report is read from
        // `fixbotengine-report.json` in the output folder.
        Path testcase = Files.createDirectories(dir.resolve("testcase"));
        Files.write(testcase.resolve("ConstantNameTest1.java"), SAMPLE.getBytes(StandardCharsets.UTF_8));
        // two cross-file cases: Base, read by the first one's run, must not reach the second one's
        Files.write(testcase.resolve("AccessStaticViaInstanceTest1.java"), BASE.getBytes(StandardCharsets.UTF_8));
        Files.write(testcase.resolve("OverrideAnnotationTest1.java"), CHILD.getBytes(StandardCharsets.UTF_8));
        CodeCheckUnitTest4Java regression = new CodeCheckUnitTest4Java();
        regression.testcasePath = testcase.toString();
        regression.outputPath = dir.resolve("output").toString();
        regression.configPath = dir.resolve("config").toString();
        // The runner's paths are set through its fields, which must happen before `entry()` is
        // called.
        regression.entry();
        JsonObject report = JsonParser.parseString(
            Files.readString(dir.resolve("output").resolve("fixbotengine-report.json"))).getAsJsonObject();
        JsonArray errors = report.getAsJsonArray("errors");
        // Exactly one error is expected, for the ConstantName case. The two cross-file cases add
        // none.
        assertEquals(1, errors.size());
        assertEquals("ConstantName", errors.get(0).getAsJsonObject().get("checker").getAsString());
    }

    private Path write(String name, String content) throws IOException {
        // Parent folders are created first, so names such as `repo/Sample.java` can be written.
        Files.createDirectories(dir.resolve(name).getParent());
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins a shared argument array with extra arguments into a new array, keeping their order.
     */
    private static String[] concat(String[] first, String... rest) {
        List<String> all = new ArrayList<>(Arrays.asList(first));
        all.addAll(Arrays.asList(rest));
        return all.toArray(new String[0]);
    }
}
