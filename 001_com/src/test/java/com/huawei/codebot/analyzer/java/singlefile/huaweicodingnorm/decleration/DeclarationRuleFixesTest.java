/*
 * Checks the declaration rules and one loop rule with two helpers. The detected helper yields
 * reports as line-and-message text, and the fixed helper returns the source rewritten by the named
 * rule. Several tests build the expected fix from the input with a plain string replace, so the
 * expectation states exactly which lines may move or vanish. Sources are built as joined lines,
 * some padded so a construct lands on a chosen line number.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.decleration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;
import com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.control.EmptyInfiniteLoopFixer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The declaration rules report what they should and their fixes, run as the check-and-fix entry
 * does, keep code that runs and leave code that compiles.
 */
class DeclarationRuleFixesTest extends JavaRuleCase {
    @Test
    void invalidCodeFixKeepsCodeThatRuns() throws Exception {
        // The flag parameter shadows the final field. The do-while(false) body runs once, and the
        // if(false) has a live else branch.
        String source = String.join("\n",
            "import java.io.BufferedReader;",
            "",
            "class A {",
            "    private final boolean flag = false;",
            "",
            "    void a(BufferedReader in, boolean flag) throws Exception {",
            "        String line = in.readLine();",
            "        int unused = 3;",
            "        do {",
            "            System.out.println(\"once\");",
            "        } while (false);",
            "        if (flag) {",
            "            System.out.println(\"live\");",
            "        }",
            "        if (false)",
            "            System.out.println(\"no\");",
            "        else {",
            "            System.out.println(\"yes\");",
            "        }",
            "    }",
            "}",
            "");
        // Only the two unused locals are reported, not the loop or the branches.
        assertEquals(List.of("7:Remove unused variable 'line'.", "8:Remove unused variable 'unused'."),
            detected(new InvalidOrNotExecutedCodeFixer(), source));
        assertEquals(source.replace("        int unused = 3;\n", ""), fixed("InvalidOrNotExecutedCode", source));
    }

    @Test
    void redundantOperandNextToALineBreakIsReportedAndKept() throws Exception {
        // The local ok stays true, so it is redundant in both conditions. Each time it sits next
        // to a line break, once after && and once before it.
        String source = String.join("\n",
            "class A {",
            "    void a(java.io.Reader in) throws Exception {",
            "        boolean ok = true;",
            "        if (in.ready() &&",
            "                ok) {",
            "            in.read();",
            "        }",
            "        if (ok",
            "                && in.ready()) {",
            "            in.read();",
            "        }",
            "    }",
            "}",
            "");
        assertEquals(List.of("5:Remove redundant booleanLiteral 'ok'.", "8:Remove redundant booleanLiteral 'ok'."),
            detected(new InvalidOrNotExecutedCodeFixer(), source));
        // The fix returns the source unchanged when the redundant operand is split from its
        // operator by a line break.
        assertEquals(source, fixed("InvalidOrNotExecutedCode", source));
    }

    /**
     * The abstract run method has no body, and the check must pass over it without failing.
     */
    @Test
    void infiniteLoopCheckSurvivesBodilessRunAndSeesOnlyTheOuterLoopsExits() throws Exception {
        // The loops start on lines 14, 15 and 17, which a hash map visits deepest first.
        List<String> lines = new ArrayList<>(List.of("abstract class A implements Runnable {",
            "    public abstract void run();"));
        lines.addAll(Collections.nCopies(10, ""));
        lines.addAll(List.of(
            "    void loop() {",
            "        while (true) {",
            "            for (int i = 0; i < 3; i++) {",
            "                System.out.println(i);",
            "                for (int j = 0; j < 3; j++) {",
            "                    System.out.println(j);",
            "                }",
            "                if (i > 1) {",
            "                    break;",
            "                }",
            "            }",
            "        }",
            "    }",
            "}",
            ""));
        // Only the outer while is reported. The break on i > 1 leaves the middle for loop, not the
        // while, and the inner loops are bounded.
        assertEquals(List.of("14:Avoid using empty and infinite loop"),
            detected(new EmptyInfiniteLoopFixer(), String.join("\n", lines)));
    }

    @Test
    void mutableFixKeepsTheNamesTheUsesNeedAndTheRestOfTheLine() throws Exception {
        // Both fields are static final lists. The string literal also contains the words final and
        // WORDS, which the fix must not touch.
        String source = String.join("\n",
            "import java.util.ArrayList;",
            "import java.util.Arrays;",
            "import java.util.List;",
            "",
            "class A {",
            "    public static final List<String> A = new ArrayList<>();",
            "    public static final List<String> WORDS = Arrays.asList(\"a final word\", \"WORDS\");",
            "",
            "    int a() {",
            "        return A.size() + WORDS.size();",
            "    }",
            "}",
            "");
        // The only change is dropping final from the two declarations. The names A and WORDS, used
        // in a(), and the rest of each line stay.
        assertEquals(source.replace("static final", "static"), fixed("Mutable", source));
    }

    @Test
    void nearUsageFixMovesOnlyConstantSingleDeclarations() throws Exception {
        // The variable start is set from a call, a and b share one declaration, and c is a lone
        // constant.
        List<String> lines = new ArrayList<>(List.of("class A {",
            "    void a() {",
            "        long start = System.nanoTime();",
            "        int a = 1, b = 2;",
            "        int c = 7;"));
        for (int i = 0; i < 12; i++) {
            lines.add("        System.out.println(" + i + ");");
        }
        lines.addAll(List.of("        System.out.println(start + a + b + c);", "    }", "}", ""));
        String source = String.join("\n", lines);
        assertEquals(List.of(3, 4, 4, 5), detected(new VarDeclarationNearUsageFixer(), source).stream()
            .map(defect -> Integer.valueOf(defect.substring(0, defect.indexOf(':')))).collect(Collectors.toList()));
        // Only c moves, to just above its use. The variable start stays because its value is a
        // time read where it stands, and a and b stay because they share a declaration.
        assertEquals(source.replace("        int c = 7;\n", "").replace("        System.out.println(start",
            "        int c = 7;\n        System.out.println(start"), fixed("VarDeclarationNearUsage", source));
    }

    @Test
    void splitDeclarationsKeepTheirDocAndBrackets() throws Exception {
        // Each declaration of several variables is split into one per variable. The Javadoc stays
        // above the first field, and extra brackets on a name such as y[] stay on it. A name with
        // brackets and an initializer, such as q[], gets its brackets moved to the type, and each
        // initializer goes with its own variable.
        assertEquals(String.join("\n",
            "class A {",
            "    /** Doc. */",
            "    private int a;",
            "    private int b;",
            "",
            "    void f() {",
            "        int[] x;",
            "        int[] y[];",
            "        int p;",
            "        int[] q = {1,2};",
            "        Object r = null;",
            "        Object s = new int[3];",
            "    }",
            "}",
            ""), fixed("MultipleVariableDeclarations", String.join("\n",
            "class A {",
            "    /** Doc. */",
            "    private int a, b;",
            "",
            "    void f() {",
            "        int[] x, y[];",
            "        int p, q[] = {1, 2};",
            "        Object r = null, s = new int[3];",
            "    }",
            "}",
            "")));
    }
}
