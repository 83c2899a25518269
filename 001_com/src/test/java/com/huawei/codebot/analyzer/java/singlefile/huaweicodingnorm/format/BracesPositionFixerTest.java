/*
 * Checks the brace position rule with two helpers. The defects helper yields the reports as defect
 * instances, and the fixed helper returns the source rewritten by the rule. The fix test compares
 * the whole output with the expected text.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The brace position rule reports each misplaced brace or leading keyword once, and its fix, run
 * as the check-and-fix entry does, leaves balanced braces.
 */
class BracesPositionFixerTest extends JavaRuleCase {
    @Test
    void fixSplitsOneLineSwitchAtItsBraceAndKeepsBracesBalanced() throws Exception {
        // A closing brace after a statement moves to its own line, and an opening brace on its own
        // line joins the else or while before it. A one-line switch is split after its opening
        // brace, with the closing brace on its own line, while its cases stay together on one
        // line.
        assertEquals(String.join("\n",
            "class A {",
            "    void f(int x) {",
            "        if (x == 1) {",
            "            x++;",
            "        }",
            "        else {",
            "            x--;",
            "        }",
            "        while (x > 0) {",
            "            x--;",
            "        }",
            "        switch (x) {",
            "            case 1: x = 2; break; default: break;",
            "        }",
            "    }",
            "}",
            ""), fixed("BracesPosition", String.join("\n",
            "class A {",
            "    void f(int x) {",
            "        if (x == 1) {",
            "            x++; }",
            "        else",
            "        {",
            "            x--;",
            "        }",
            "        while (x > 0)",
            "        {",
            "            x--; }",
            "        switch (x) { case 1: x = 2; break; default: break; }",
            "    }",
            "}",
            "")));
    }

    @Test
    void eachLeadingElseIsReportedOnce() throws Exception {
        assertEquals(List.of(6, 9), defects(new BracesPositionFixer(), String.join("\n",
            "class A {",
            "    void f(int x) {",
            "        if (x == 1) {",
            "            x++;",
            "        }",
            "        else if (x == 2) {",
            "            x--;",
            "        }",
            "        else {",
            "            x = 0;",
            "        }",
            "    }",
            "}",
            "")).stream()
            .map(d -> d.getMainBuggyLineNumber()).sorted().collect(Collectors.toList()));
    }
}
