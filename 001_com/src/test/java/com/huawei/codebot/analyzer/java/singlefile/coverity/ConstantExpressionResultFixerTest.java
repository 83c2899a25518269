/*
 * Checks ConstantExpressionResultFixer through defects of JavaRuleCase, which writes the source to
 * A.java and runs the fixer's detection on it.
 */
package com.huawei.codebot.analyzer.java.singlefile.coverity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ConstantExpressionResultFixerTest extends JavaRuleCase {
    /** Of the operands compared with themselves, only the int variable gives a constant result. */
    @Test
    void reportsNoNanTestNorComparisonOfTwoCalls() throws Exception {
        assertEquals(List.of(8), defects(new ConstantExpressionResultFixer(), String.join("\n",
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
            "")).stream().map(DefectInstance::getMainBuggyLineNumber).collect(Collectors.toList()));
    }
}
