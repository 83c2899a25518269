/*
 * Checks PropertyMixupFixer through detected of JavaRuleCase, which gives each defect as
 * line:message, sorted.
 */
package com.huawei.codebot.analyzer.java.singlefile.coverity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

class PropertyMixupFixerTest extends JavaRuleCase {
    @Test
    void reportsAGetterOfANestedClassOnce() throws Exception {
        assertEquals(List.of("7:Getting 'id' in a method named 'getName' is suspicious"),
            detected(new PropertyMixupFixer(), String.join("\n",
            "class Outer {",
            "    private String id;",
            "",
            "    static class Inner {",
            "        private String id;",
            "",
            "        String getName() {",
            "            return id;",
            "        }",
            "    }",
            "}",
            "")));
    }
}
