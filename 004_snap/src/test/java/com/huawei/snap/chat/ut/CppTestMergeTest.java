/*
 * Merges the C++ unit test answers of several requests through CppPostProcessUtil and counts
 * pieces of the merged text. Answers go in through a LinkedHashMap, so the merge sees them in
 * insertion order.
 */
package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.utcore.cxx.utils.CppPostProcessUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

/**
 * Merging the C++ test answers of several requests into one test file.
 */
class CppTestMergeTest {
    /**
     * A gtest fixture class shared by several answers, so a correct merge must keep only one copy
     * of it.
     */
    private static final String FIXTURE = "class CalcFixture : public Test {\nprotected:\n    int value = 0;\n\n"
        + "    void SetUp() override {}\n};\n\n";

    @Test
    void threeAnswersKeepEachFixtureOnce() {
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("all", "#include <gtest/gtest.h>\n\nusing namespace testing;\n\nTEST(AddTest, A) {\n}\n");
        answers.put("add", "#include <gtest/gtest.h>\n\n" + FIXTURE + "TEST_F(CalcFixture, B) {\n}\n");
        answers.put("sub", "#include <gtest/gtest.h>\n\n" + FIXTURE + FIXTURE.replace("CalcFixture", "SubFixture")
            + "TEST_F(SubFixture, C) {\n}\n");
        // orElseThrow fails the test when the merge yields no content.
        String merged = CppPostProcessUtil.mergeTestContentWithPostProcess(answers, null).orElseThrow();
        assertEquals(1, StringUtils.countMatches(merged, "class CalcFixture"), merged);
        // Two copies of the SetUp tail remain: one from the single CalcFixture and one from
        // SubFixture.
        assertEquals(2, StringUtils.countMatches(merged, "void SetUp() override {}\n};"), merged);
    }

    @Test
    void testsInANamespaceStayInIt() {
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("add", "#include <gtest/gtest.h>\n\nnamespace calc {\n" + FIXTURE + "TEST_F(CalcFixture, B) {\n}\n"
            + "} // namespace calc\n");
        answers.put("sub", "#include <gtest/gtest.h>\n\nnamespace calc {\n" + FIXTURE + "TEST_F(CalcFixture, C) {\n}\n"
            + "} // namespace calc\n");
        String merged = CppPostProcessUtil.mergeTestContentWithPostProcess(answers, null).orElseThrow();
        assertEquals(1, StringUtils.countMatches(merged, "class CalcFixture"), merged);
        // The second answer's test must be placed before the closing namespace line, not after it.
        assertTrue(merged.indexOf("TEST_F(CalcFixture, C)") < merged.indexOf("} // namespace calc"), merged);
    }
}
