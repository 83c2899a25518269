/*
 * Counts test cases in generated code as the non-overlapping matches of one regular expression
 * chosen by language, where each pattern matches the marker that starts one test, such as a test
 * annotation in Java or a def test line in Python.
 */
package com.huawei.utcore.java.utils;

import com.intellij.openapi.project.Project;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts of generated tests.
 */
public final class AnalyzeUtil {
    private static final Pattern JAVA_CASE = Pattern.compile("@(Test|ParameterizedTest|RepeatedTest)\\b");

    private static final Pattern PYTHON_CASE = Pattern.compile("(?m)^\\s*(async\\s+)?def\\s+test\\w*\\s*\\(");

    private static final Pattern CPP_CASE = Pattern.compile("\\b(HWTEST_F|HWTEST|TEST_F|TEST_P|TEST)\\s*\\(");

    private static final Pattern GO_CASE = Pattern.compile("(?m)^\\s*func\\s+Test\\w*\\s*\\(");

    private AnalyzeUtil() {
    }

    /**
     * The number of test cases in generated test code of the language (java, python, c/cpp, go).
     */
    public static int countNumOfTestCases(String language, String content, Project project) {
        if (content == null) {
            return 0;
        }
        Pattern pattern;
        // A null or unrecognized language falls back to the Java pattern, and Locale.ROOT keeps
        // lowercasing independent of the default locale.
        switch (language == null ? "" : language.toLowerCase(Locale.ROOT)) {
            case "python":
                pattern = PYTHON_CASE;
                break;
            case "c":
            case "cpp":
            case "c++":
                pattern = CPP_CASE;
                break;
            case "go":
                pattern = GO_CASE;
                break;
            default:
                pattern = JAVA_CASE;
        }
        int count = 0;
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
