package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;

import org.junit.jupiter.api.Test;

/**
 * The fix of the SuppressWarnings rule, run as the check-and-fix entry does, removes only lines
 * that hold nothing but the annotation.
 */
class SuppressWarningsFixerTest extends JavaRuleCase {
    @Test
    void fixKeepsATypeHeaderOnTheAnnotationsLine() throws Exception {
        assertEquals(lines(
            "@SuppressWarnings(\"all\") public class A {",
            "    enum E { X }",
            "}"), fixed("SuppressWarnings", lines(
            "@SuppressWarnings(\"all\") public class A {",
            "    @SuppressWarnings(\"unchecked\")",
            "    enum E { X }",
            "}")));
    }
}
