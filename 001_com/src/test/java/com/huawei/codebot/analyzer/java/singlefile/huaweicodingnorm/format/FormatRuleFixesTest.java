/*
 * Checks that the fixers of several format rules turn a small input into an exact expected text.
 * Each test builds both texts with `lines(...)` and passes the rule name and the input to
 * `fixed(...)` from JavaRuleCase, which picks that rule's fixer. The whole output is compared with
 * the expected text, which comes first in each `assertEquals`. Any change beyond the reported spot
 * fails the test, whether it touches a string, a comment, a blank line or a neighbouring modifier.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;

import org.junit.jupiter.api.Test;

/**
 * The fixes of the format rules, run as the check-and-fix entry does, change only what the rule
 * reports and leave compilable code with the same meaning.
 */
class FormatRuleFixesTest extends JavaRuleCase {
    @Test
    void tabFixReplacesOnlyTheIndent() throws Exception {
        // Only the leading tab becomes four spaces. The `\t` escapes put real tab characters
        // inside the string literal and the trailing comment, and those must survive unchanged.
        assertEquals(lines(
            "class A {",
            "    String s = \"a\tb\"; // c\td",
            "}"), fixed("FileTabCharacter", lines(
            "class A {",
            "\tString s = \"a\tb\"; // c\td",
            "}")));
    }

    @Test
    void importOrderFixRemovesTheBlankLinesAndKeepsTheComment() throws Exception {
        // The two blank lines between the imports are dropped. The comment stays directly above
        // the import it precedes, and the single blank line before the class is kept.
        assertEquals(lines(
            "import java.util.List;",
            "// the maps",
            "import java.util.Map;",
            "",
            "class A {",
            "}"), fixed("ImportOrder", lines(
            "import java.util.List;",
            "",
            "",
            "// the maps",
            "import java.util.Map;",
            "",
            "class A {",
            "}")));
    }

    @Test
    void lineWrapFixMovesBothSymbolsOfALineOnce() throws Exception {
        // The comma that starts the second line moves to the end of the line above. The `+` that
        // ends that line moves to the start of the next one. Each symbol moves exactly once, so
        // commas end a line and operators start one.
        assertEquals(lines(
            "class A {",
            "    int f(int a, int b, int c) {",
            "        return g(a,",
            "            b",
            "            + c);",
            "    }",
            "}"), fixed("LineWrap", lines(
            "class A {",
            "    int f(int a, int b, int c) {",
            "        return g(a",
            "            , b +",
            "            c);",
            "    }",
            "}")));
    }

    @Test
    void modifierOrderLeavesSealedAlone() throws Exception {
        // `static public` is reordered to `public static`. Both `sealed` interfaces, one of them
        // below an annotation, are left exactly as written.
        assertEquals(lines(
            "class A {",
            "    public static int a = 1;",
            "    public sealed interface S permits C {",
            "    }",
            "    @Deprecated",
            "    sealed interface T permits C {",
            "    }",
            "    static final class C implements S, T {",
            "    }",
            "}"), fixed("ModifierOrder", lines(
            "class A {",
            "    static public int a = 1;",
            "    public sealed interface S permits C {",
            "    }",
            "    @Deprecated",
            "    sealed interface T permits C {",
            "    }",
            "    static final class C implements S, T {",
            "    }",
            "}")));
    }

    /** A header with a line comment, or a comment line above the body, is reported but not fixed. */
    @Test
    void braceFixSkipsLineCommentsButNotSlashesInStrings() throws Exception {
        assertEquals(lines(
            "class A {",
            "    int f(String url, int a) {",
            "        if (url.startsWith(\"http://\")) {",
            "            a++;",
            "        }",
            "        if (a > 1) // big",
            "            a--;",
            "        if (a > 2)",
            "            // reset",
            "            a = 0;",
            "        return a;",
            "    }",
            "}"), fixed("NeedBrace", lines(
            "class A {",
            "    int f(String url, int a) {",
            "        if (url.startsWith(\"http://\"))",
            "            a++;",
            "        if (a > 1) // big",
            "            a--;",
            "        if (a > 2)",
            "            // reset",
            "            a = 0;",
            "        return a;",
            "    }",
            "}")));
    }

    @Test
    void oneStatementPerLineFixSplitsTheLine() throws Exception {
        // The two declarations on one line are split onto separate lines, each at the indent of
        // the original.
        assertEquals(lines(
            "class A {",
            "    int f() {",
            "        int a = 1;",
            "        int b = 2;",
            "        return a + b;",
            "    }",
            "}"), fixed("OneStatementPerLine", lines(
            "class A {",
            "    int f() {",
            "        int a = 1; int b = 2;",
            "        return a + b;",
            "    }",
            "}")));
    }

    /** Two blank lines between the members of a class in a method body are allowed there. */
    @Test
    void emptyLineFixKeepsTheMemberGapOfAnAnonymousClass() throws Exception {
        // The two blank lines between the anonymous class's field and method are kept. The two
        // blank lines between `int b = 1;` and `b++;` are reduced to one.
        assertEquals(lines(
            "class A {",
            "    void f() {",
            "        Runnable r = new Runnable() {",
            "            int a;",
            "",
            "",
            "            public void run() {",
            "            }",
            "        };",
            "        int b = 1;",
            "",
            "        b++;",
            "    }",
            "}"), fixed("RedundantEmptyLine", lines(
            "class A {",
            "    void f() {",
            "        Runnable r = new Runnable() {",
            "            int a;",
            "",
            "",
            "            public void run() {",
            "            }",
            "        };",
            "        int b = 1;",
            "",
            "",
            "        b++;",
            "    }",
            "}")));
    }

    /** A suffix on a hex integer would be one more digit; a boxed Long gets its upper-case L. */
    @Test
    void ellFixKeepsHexIntegersAndRaisesTheEllOfABoxedLong() throws Exception {
        // `0x10` assigned to a `float` or a `double` gets no suffix, while `5l` becomes `5L` even
        // though the target type is the boxed `Long`.
        assertEquals(lines(
            "class A {",
            "    float f = 0x10;",
            "    double d = 0x10;",
            "    Long boxed = 5L;",
            "}"), fixed("UpperEllRule", lines(
            "class A {",
            "    float f = 0x10;",
            "    double d = 0x10;",
            "    Long boxed = 5l;",
            "}")));
    }

    @Test
    void spaceFixBeforeTheBraceOfASwitch() throws Exception {
        // `){` becomes `) {` in both the one-line switch and the multi-line switch. The
        // misindented closing brace in `g` stays as it is, so only the missing space is fixed.
        assertEquals(lines(
            "class A {",
            "    int f(int x) {",
            "        switch (x) { case 1: return 1; default: return 0; }",
            "    }",
            "    int g(int x) {",
            "        switch (x) {",
            "            default:",
            "                return 0;",
            "                }",
            "    }",
            "}"), fixed("WhitespaceNoTrailing", lines(
            "class A {",
            "    int f(int x) {",
            "        switch (x){ case 1: return 1; default: return 0; }",
            "    }",
            "    int g(int x) {",
            "        switch (x){",
            "            default:",
            "                return 0;",
            "                }",
            "    }",
            "}")));
    }
}
