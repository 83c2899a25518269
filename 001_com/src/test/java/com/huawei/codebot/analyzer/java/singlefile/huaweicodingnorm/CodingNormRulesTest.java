/*
 * Runs coding-norm rules in two ways. fixed, from JavaRuleCase, runs the check-and-fix entry on
 * A.java and gives back the fixed text, which is compared whole with the expected source. checked,
 * at the end, runs the IDE check on A.java and gives the sorted start rows of its defects. Both
 * build their sources with lines, which ends the text with a newline, so expected and fixed text
 * compare exactly. Each test names one rule id, so only that rule's fix or report shows in the
 * result.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;
import com.huawei.codebot.dispatcher.entry.CodeCheckIDE4Java;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Coding-norm rules run as the IDE check and the check-and-fix entry run them: the fixes leave
 * compilable code with the same meaning, and the checks report the lines they should.
 */
class CodingNormRulesTest extends JavaRuleCase {
    @Test
    void loggerModifierFixLeavesOneAccessModifier() throws Exception {
        // LogModifier turns public static Logger LOG into private static final and protected
        // Logger other into private final, so each field keeps a single access modifier, private,
        // and is made final.
        assertEquals(lines(
            "import java.util.logging.Logger;",
            "class A {",
            "    private static final Logger LOG = Logger.getLogger(\"a\");",
            "    private final Logger other;",
            "}"), fixed("LogModifier", lines(
            "import java.util.logging.Logger;",
            "class A {",
            "    public static Logger LOG = Logger.getLogger(\"a\");",
            "    protected Logger other;",
            "}")));
    }

    /** The copy length subtracts the whole start; a loop whose variable is read later stays. */
    @Test
    void arrayCopyFixKeepsTheLengthAndTheLoopVariable() throws Exception {
        // For k = 2 and n = 10 the loop copies indices 3 to 9, which is seven elements, and n - (k
        // + 1) is 7; without the parentheses, n - k + 1 would give 9. The second loop stays a
        // loop, since j is declared outside it and returned after it.
        assertEquals(lines(
            "class A {",
            "    int copy(int[] src, int[] dest, int k, int n) {",
            "        System.arraycopy(src, k + 1, dest, k + 1, n - (k + 1));",
            "        int j;",
            "        for (j = 2; j < n; j++) {",
            "            dest[j] = src[j];",
            "        }",
            "        return j;",
            "    }",
            "}"), fixed("AvoidArrayLoops", lines(
            "class A {",
            "    int copy(int[] src, int[] dest, int k, int n) {",
            "        for (int i = k + 1; i < n; i++) {",
            "            dest[i] = src[i];",
            "        }",
            "        int j;",
            "        for (j = 2; j < n; j++) {",
            "            dest[j] = src[j];",
            "        }",
            "        return j;",
            "    }",
            "}")));
    }

    /** Only a plain assignment to a local is simplified; a compound one or a field keeps its update. */
    @Test
    void returnedAssignmentFixOnlyForPlainLocalAssignments() throws Exception {
        // In local, return y = x + 1 becomes return x + 1 and the declaration of y stays. The
        // compound y += x is left unchanged, and so is the assignment to the field count, since
        // the field keeps its new value after the return.
        assertEquals(lines(
            "class A {",
            "    private int count;",
            "    int local(int x) {",
            "        int y;",
            "        return x + 1;",
            "    }",
            "    int compound(int x) {",
            "        int y = 1;",
            "        return y += x;",
            "    }",
            "    int field(int x) {",
            "        return count = x;",
            "    }",
            "}"), fixed("ReturnAssignedVariable", lines(
            "class A {",
            "    private int count;",
            "    int local(int x) {",
            "        int y;",
            "        return y = x + 1;",
            "    }",
            "    int compound(int x) {",
            "        int y = 1;",
            "        return y += x;",
            "    }",
            "    int field(int x) {",
            "        return count = x;",
            "    }",
            "}")));
    }

    @Test
    void importGoesAboveTheClassInAFileWithoutPackageAndImports() throws Exception {
        // The file has no package and no import, so the added import of Locale goes on the first
        // line, with a blank line before the class, and toUpperCase() gets Locale.ROOT.
        assertEquals(lines(
            "import java.util.Locale;",
            "",
            "class A {",
            "    String up(String s) {",
            "        return s.toUpperCase(Locale.ROOT);",
            "    }",
            "}"), fixed("Locale", lines(
            "class A {",
            "    String up(String s) {",
            "        return s.toUpperCase();",
            "    }",
            "}")));
    }

    /** In Android mode the annotations among a field's modifiers are skipped. */
    @Test
    void androidBoolPrefixCheckOfAnnotatedFields() throws Exception {
        assertEquals(List.of(7, 9, 11), checked("BoolPrefix", lines(
            "import android.os.Bundle;",
            "",
            "class A {",
            "    @Deprecated",
            "    public boolean isReady;",
            "    @Deprecated",
            "    static boolean flag;",
            "    @Deprecated",
            "    private boolean done;",
            "    @Deprecated",
            "    public boolean ready;",
            "}")));
    }

    /** Only the lazy instance, also one initialized with null, needs a synchronized accessor. */
    @Test
    void singletonAccessorCheckOfLazyInstances() throws Exception {
        assertEquals(List.of(4), checked("UntrustedSingleton", lines(
            "class A {",
            "    private static A instance = null;",
            "    private A() {}",
            "    public static A getInstance() {",
            "        if (instance == null) {",
            "            instance = new A();",
            "        }",
            "        return instance;",
            "    }",
            "}",
            "class B {",
            "    private static final B INSTANCE = new B();",
            "    private B() {}",
            "    public static B getInstance() {",
            "        return INSTANCE;",
            "    }",
            "}",
            "class C {",
            "    private static volatile C instance = null;",
            "    private C() {}",
            "    public static C getInstance() {",
            "        if (instance == null) {",
            "            synchronized (C.class) {",
            "                if (instance == null) {",
            "                    instance = new C();",
            "                }",
            "            }",
            "        }",
            "        return instance;",
            "    }",
            "}")));
    }

    /** Streams of Files under a wildcard import: anonymous and unclosed ones are reported. */
    @Test
    void filesStreamCheck() throws Exception {
        assertEquals(List.of(6, 26), checked("ResourceRelease", lines(
            "import java.io.IOException;",
            "import java.nio.file.*;",
            "import java.util.stream.Stream;",
            "class A {",
            "    long count(Path p) throws IOException {",
            "        long n = Files.lines(p).count();",
            "        return n;",
            "    }",
            "    void closed(Path p) throws IOException {",
            "        Stream<String> s = Files.lines(p);",
            "        try {",
            "            s.forEach(System.out::println);",
            "        } finally {",
            "            s.close();",
            "        }",
            "    }",
            "    void chained(Path p) throws IOException {",
            "        Stream<String> s = Files.lines(p).map(String::trim);",
            "        try {",
            "            s.forEach(System.out::println);",
            "        } finally {",
            "            s.close();",
            "        }",
            "    }",
            "    void open(Path p) throws IOException {",
            "        Stream<String> s = Files.lines(p);",
            "        s.forEach(System.out::println);",
            "    }",
            "}")));
    }

    /** Immutable collections are reported, also from an anonymous class, but not a new mutable one. */
    @Test
    void immutableCollectionReturnCheck() throws Exception {
        assertEquals(List.of(7, 13), checked("ImmutableCollectionCastInReturn", lines(
            "import com.google.common.collect.ImmutableList;",
            "import java.util.ArrayList;",
            "import java.util.List;",
            "import java.util.function.Supplier;",
            "class A {",
            "    List<String> guava() {",
            "        return ImmutableList.of(\"a\");",
            "    }",
            "    Supplier<List<String>> anonymous() {",
            "        return new Supplier<List<String>>() {",
            "            @Override",
            "            public List<String> get() {",
            "                return ImmutableList.of(\"b\");",
            "            }",
            "        };",
            "    }",
            "    List<String> copy(List<String> items) {",
            "        return new ArrayList<>(items);",
            "    }",
            "}")));
    }

    /** A missing type comment is reported on the declaration's own line, where its fix goes. */
    @Test
    void missingTypeCommentIsReportedOnTheDeclarationLine() throws Exception {
        assertEquals(List.of(3), checked("TopClassComment", lines(
            "import java.util.List;",
            "",
            "public class A {",
            "    List<String> names;",
            "}")));
    }

    /** Elements that need a conversion (int to long, int to Integer) keep their loop. */
    @Test
    void arrayCopyFixOnlyForArraysOfTheSameElementType() throws Exception {
        // Only the int[] to int[] loop becomes System.arraycopy(src, 0, same, 0, n); the loops
        // into long[] and Integer[] stay as they are.
        assertEquals(lines(
            "class A {",
            "    void copy(int[] src, long[] wide, Integer[] boxed, int[] same, int n) {",
            "        for (int i = 0; i < n; i++) {",
            "            wide[i] = src[i];",
            "        }",
            "        for (int i = 0; i < n; i++) {",
            "            boxed[i] = src[i];",
            "        }",
            "        System.arraycopy(src, 0, same, 0, n);",
            "    }",
            "}"), fixed("AvoidArrayLoops", lines(
            "class A {",
            "    void copy(int[] src, long[] wide, Integer[] boxed, int[] same, int n) {",
            "        for (int i = 0; i < n; i++) {",
            "            wide[i] = src[i];",
            "        }",
            "        for (int i = 0; i < n; i++) {",
            "            boxed[i] = src[i];",
            "        }",
            "        for (int i = 0; i < n; i++) {",
            "            same[i] = src[i];",
            "        }",
            "    }",
            "}")));
    }

    /** Checks a file A.java with one rule as the IDE does and returns the sorted defect lines. */
    private List<Integer> checked(String rule, String source) throws Exception {
        // The file is written straight into the temporary folder, not into the repo subfolder that
        // fixed uses.
        Path file = Files.write(dir.resolve("A.java"), source.getBytes(StandardCharsets.UTF_8));
        // The arguments mark the caller as ide and limit the run to one rule and this one file.
        List<BaseDefectInfo> defects = CodeCheckIDE4Java.doCheck(new String[] {"-caller", "ide", "-ruleset", rule,
            "-filestocheck", file.toString()});
        // Sorting makes the result ascending whatever order the defects come in, so it matches the
        // expected lists.
        return defects.stream().map(BaseDefectInfo::getStartRowNumber).sorted().collect(Collectors.toList());
    }
}
