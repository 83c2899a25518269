/*
 * Checks the fix for a switch with fewer than two branches, which writes if statements in its
 * place. The fixes helper writes one file, requires exactly one defect and generates its fix. It
 * then renders each action as a start line, or a start-end range, followed by the new text. In the
 * expected results, the first action puts the if on the switch line and the second gives the
 * remaining lines empty text.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.switchbranch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The if statements that the fix of a switch with fewer than two branches writes in its place.
 */
class SwitchBranchCheckerTest extends CxxRuleCase {
    private static final String RULE = "C_RULE_SWITCH_BRANCH_CHECKER";

    @Test
    void stackedCaseLabelsAllEnterTheIf() throws Exception {
        for (String fileName : List.of("s.c", "s.cpp")) {
            assertEquals(List.of("3:     if (a == 1 || a == 2) {\n        g();\n    }", "4-8: "),
                    fixes(fileName, "void f(int a)", "{",
                    "    switch (a) {",
                    "        case 1:",
                    "        case 2:",
                    "            g();",
                    "            break;",
                    "    }",
                    "}"), fileName);
        }
    }

    @Test
    void statementsAreCopiedWholeAndOnce() throws Exception {
        assertEquals(List.of("3:     if (a == 1) {\n        g(1,\n              2);\n        h();\n    }", "4-6: "),
                fixes("s.c", "void f(int a)", "{",
                "    switch (a) {",
                "        case 1: g(1,",
                "              2); h(); break;",
                "    }",
                "}"));
    }

    @Test
    void switchIsKeptWhenItsCodeCannotBeCarriedOver() throws Exception {
        // The switch on a + 1, whose case has no break, is still detected, but no fix action comes
        // back.
        assertEquals(List.of(), fixes("s.c", "void f(int a)", "{",
                "    switch (a + 1) {",
                "        case 1:",
                "            g();",
                "    }",
                "}"));
        // A case that returns, followed by code after the switch, also leaves the switch in place
        // with no action.
        assertEquals(List.of(), fixes("s.c", "int f(int a)", "{",
                "    switch (a) {",
                "        case 1:",
                "            return 1;",
                "    }",
                "    return 0;",
                "}"));
        // The same holds when the return follows another statement in the case.
        assertEquals(List.of(), fixes("s.c", "int f(int a)", "{",
                "    switch (a) {",
                "        case 1:",
                "            g();",
                "            return 1;",
                "    }",
                "    return 0;",
                "}"));
    }

    /** Checks a file of these lines and fixes its one defect; "line: new text" of each fix action. */
    private List<String> fixes(String fileName, String... lines) throws Exception {
        GenericDefectFixer fixer = fixer(RULE);
        List<DefectInstance> defects = fixer.detectDefectsForAllFiles(List.of(write(fileName, lines).toString()));
        // Each call must see exactly one defect, so an empty result means the defect got no fix,
        // not that none was found.
        assertEquals(1, defects.size());
        fixer.generateFixCode(defects.get(0));
        List<String> fixes = new ArrayList<>();
        // When no fixes were generated the list stays empty; the kept-switch cases pass this way.
        if (defects.get(0).getFixes() != null) {
            for (FixAction action : defects.get(0).getUniqueFixOption().getActions()) {
                int from = action.getRange().getStartLine();
                // The end line is taken minus one, so a range ending at the start of the next line
                // prints as inclusive. For example, start 4 and end 9 print 4-8, while start 3 and
                // end 4 print just 3.
                int to = action.getRange().getEndLine() - 1;
                fixes.add((from < to ? from + "-" + to : from) + ": " + action.getNewText());
            }
        }
        return fixes;
    }
}
