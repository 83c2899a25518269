/*
 * Checks that OptionalFixer's detection reports both Optional misuses in one small class, as
 * `line:message` strings ordered by line.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.method;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

class OptionalFixerTest extends JavaRuleCase {
    @Test
    void reportsNullOptionalAssignmentAndOptionalCollectionReturn() throws Exception {
        assertEquals(List.of("7:Do not return Optional collection in methods", "8:Do not assign 'null' to Optional object"),
            detected(new OptionalFixer(), String.join("\n",
            "package com.demo;",
            "",
            "import java.util.List;",
            "import java.util.Optional;",
            "",
            "public class Opt {",
            "    public Optional<List<String>> names() {",
            "        Optional<String> first = null;",
            "        return Optional.empty();",
            "    }",
            "}",
            "")));
    }
}
