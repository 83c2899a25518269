/*
 * Checks the return value rule on calls whose result is dropped or used. It runs once with default
 * options and once with check_all_func switched on through RuleOptions, then loads empty options
 * again.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.handlerreturnvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;
import com.huawei.codebot.framework.RuleOptions;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Calls whose return value is dropped or used.
 */
class HandlerReturnValueCheckerTest extends CxxRuleCase {
    @Test
    void resultDroppedOrPassedOn() throws Exception {
        assertEquals(List.of(4, 6), defectLines("C_RULE_ID_RETURN_VALUE", "r.c",
                "void f(void *fp, char *buf)",
                "{",
                "    if (fp) {",
                "        fgets(buf, 10, fp);",
                "    }",
                "    fgets(buf, 10, fp);",
                "}"));
        // The malloc result is cast and passed on to use, so it counts as used.
        assertEquals(List.of(), defectLines("C_RULE_ID_RETURN_VALUE", "ok.c",
                "void use(long v);",
                "void f(void)",
                "{",
                "    use((long)malloc(4));",
                "}"));
    }

    @Test
    void allFunctionsCheckedButVoidOnes() throws Exception {
        // Writes a local option for this rule to the temp directory and loads it. RuleOptions is
        // shared by every rule run that follows.
        RuleOptions.loadOptions(Files.write(tempDir.resolve("options.json"),
                "{\"local\":[{\"ruleName\":\"C_RULE_ID_RETURN_VALUE\",\"check_all_func\":\"true\"}]}"
                        .getBytes(StandardCharsets.UTF_8)).toString());
        try {
            assertEquals(List.of(8, 10), defectLines("C_RULE_ID_RETURN_VALUE", "all.c",
                    "void done(int x);",
                    "int count(int x);",
                    "typedef void VOID_T;",
                    "VOID_T reset(void);",
                    "void f(void)",
                    "{",
                    "    done(1);",
                    "    count(1);",
                    "    reset();",
                    "    undeclared(2);",
                    "}"));
        } finally {
            // Runs whether or not the assertion passes, and loads an empty options file in place
            // of the one above.
            RuleOptions.loadOptions(Files.write(tempDir.resolve("none.json"),
                    "{}".getBytes(StandardCharsets.UTF_8)).toString());
        }
    }
}
