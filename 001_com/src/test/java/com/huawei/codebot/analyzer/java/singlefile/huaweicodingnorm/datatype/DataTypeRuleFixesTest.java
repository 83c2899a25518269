/*
 * Checks the data type rules in two ways. The detected helper yields each report as
 * line-and-message text, whose line part is cut at the first colon. The fixed helper returns the
 * source as rewritten by the named rule, which is compared whole with the expected text. The fixes
 * cover path separators, line breaks, arithmetic with implicit widening, and format calls without
 * a locale. Two detectors are also checked against look-alike names.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The data type rules report the right literals and calls, and their fixes, run as the
 * check-and-fix entry does, keep the program's values and compile.
 */
class DataTypeRuleFixesTest extends JavaRuleCase {
    @Test
    void fileSeparatorFixKeepsTrailingSeparatorsAndEscapes() throws Exception {
        // Each doubled backslash in a path literal becomes a File.separator concatenation, so
        // C:\\temp\\ yields C:, separator, temp, separator, keeping the trailing one. A literal
        // that is only a backslash becomes File.separator alone. An escaped quote and non-ASCII
        // text in a segment stay as written.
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
        // Each \n becomes one System.lineSeparator() call, so two adjacent breaks give two calls.
        // A string that is only a break is replaced by the call, with no empty literal left
        // behind.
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
        // In i + 1 assigned to a double, both operands get an explicit (double) cast with their
        // names unchanged. The long times 1.5 is rewritten to a BigDecimal multiply followed by
        // doubleValue, and the import is added.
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
    void computeCastDivisionRoundsAQuotientWithoutExactDecimal() throws Exception {
        // DECIMAL128 rounds the quotient to 34 digits. So a quotient whose decimal does not end,
        // such as 1 divided by 3, gives a rounded value instead of an ArithmeticException from
        // divide. The floatValue call keeps the method's return type.
        assertEquals(String.join("\n",
            "import java.math.BigDecimal;",
            "",
            "class A {",
            "    float a(float f, int i) {",
            "        return new BigDecimal(f).divide(new BigDecimal(i), java.math.MathContext.DECIMAL128)"
                + ".floatValue();",
            "    }",
            "}",
            ""), fixed("ComputeCast", String.join("\n",
            "class A {",
            "    float a(float f, int i) {",
            "        return f / i;",
            "    }",
            "}",
            "")));
    }

    @Test
    void localeFixChangesOnlyTheFlaggedCall() throws Exception {
        // Only String.format called on the class gets Locale.ROOT as its first argument, including
        // a call split across lines. The s.format call on a String variable is left alone, and the
        // Locale import is added once.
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
        // A nested class named InputStreamReader, constructed without arguments, is not reported
        // and does not make the check fail.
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
}
