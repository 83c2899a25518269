/*
 * Runs the rule for adding to or removing from a collection inside its own for-each loop over a
 * small source, and checks which lines it reports by their main line number.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ForeachAddOrRemoveFixerTest extends JavaRuleCase {
    /** A removal in an expression or an unbraced if ends the loop when its statement is followed by a break. */
    @Test
    void exemptsANestedRemovalFollowedByBreak() throws Exception {
        assertEquals(List.of(14), defects(new ForeachAddOrRemoveFixer(), String.join("\n",
            "import java.util.List;",
            "",
            "class A {",
            "    void drop(List<String> names, boolean strict) {",
            "        for (String name : names) {",
            "            if (name.isEmpty()) {",
            "                boolean gone = names.remove(name);",
            "                break;",
            "            }",
            "            if (name.isBlank()) {",
            "                if (strict) names.remove(name);",
            "                break;",
            "            }",
            "            if (name.length() > 9) names.remove(name);",
            "        }",
            "    }",
            "}",
            "")).stream().map(DefectInstance::getMainBuggyLineNumber).collect(Collectors.toList()));
    }
}
