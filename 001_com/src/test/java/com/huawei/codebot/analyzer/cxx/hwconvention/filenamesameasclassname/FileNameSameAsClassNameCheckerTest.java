/*
 * Checks the rule matching a class name to its file name, and the rule matching the @file line of
 * a header comment to the file. Each test writes one file and compares the reported lines.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.filenamesameasclassname;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The file name rules: the class named after the file, and the file named in the header comment.
 */
class FileNameSameAsClassNameCheckerTest extends CxxRuleCase {
    private static final String RULE = "CPP_RULE_ID_FILE_NAME_SAME_AS_CLASS_NAME";

    @Test
    void classNamedAfterUnderscoredFileName() throws Exception {
        // My_data.cpp matches class MyData, so the underscore in the file name is not counted
        // against it.
        assertEquals(List.of(), defectLines(RULE, "My_data.cpp", "class MyData {};"));
        assertEquals(List.of(1), defectLines(RULE, "My_other.cpp", "class MyData {};"));
    }

    @Test
    void fileWithoutBaseName() throws Exception {
        assertEquals(List.of(1), defectLines(RULE, ".cpp", "class Reader {};"));
    }

    @Test
    void headerCommentNamesFileWithRegexCharacters() throws Exception {
        // The + in a+b.c must be matched literally, so a header naming the file itself gives no
        // defect.
        assertEquals(List.of(), defectLines("C_RULE_ID_FILE_NAME_COMMENT_DP", "a+b.c",
                "/*",
                " * @file a+b.c",
                " */",
                "int x;"));
        assertEquals(List.of(2), defectLines("C_RULE_ID_FILE_NAME_COMMENT_DP", "aab.c",
                "/*",
                " * @file a+b.c",
                " */",
                "int x;"));
    }
}
