/*
 * Runs several C rules through one fixer over two files and keeps only the defects of the second
 * file. This checks that a line number already used in the first file neither hides nor shifts a
 * defect in the second. secondFileDefects writes both files, detects over the pair in order and
 * filters by path. secondFileLines reduces that result to sorted line numbers.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.basictypealias;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Rules that keep line numbers of the file they check, run as the fixing entry runs them: one
 * checker over several files.
 */
class BasicTypeAliasCheckerTest extends CxxRuleCase {
    /** Checks first.c and then second.c with one checker; the defects of second.c. */
    private List<DefectInstance> secondFileDefects(String rule, String[] first, String... second) throws Exception {
        String firstPath = write("first.c", first).toString();
        String secondPath = write("second.c", second).toString();
        // Both paths go to a single detectDefectsForAllFiles call with first.c listed first, so
        // anything the checker keeps between files is exercised.
        List<DefectInstance> defects = fixer(rule).detectDefectsForAllFiles(Arrays.asList(firstPath, secondPath));
        // Only defects whose path string equals the one returned for second.c are kept; every
        // first.c defect is dropped here.
        return defects.stream().filter(defect -> defect.getMainBuggyFilePath().equals(secondPath))
                .collect(Collectors.toList());
    }

    private List<Integer> secondFileLines(String rule, String[] first, String... second) throws Exception {
        // Sorting makes the assertions independent of the order in which the checker emits
        // defects.
        return secondFileDefects(rule, first, second).stream().map(DefectInstance::getMainBuggyLineNumber).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void aliasOnTheLineOfAnEarlierFilesFunctionTypedef() throws Exception {
        assertEquals(List.of(1), secondFileLines("C_RULE_ID_ALIAS_BASIC_TYPE",
                new String[] {"typedef int Handler", "    (int code);"},
                "typedef int Count;"));
    }

    @Test
    void bitwiseOrderOnALineReportedInAnEarlierFile() throws Exception {
        String[] body = {"int f(int a, int b, int c)", "{", "    return a | b & c;", "}"};
        assertEquals(List.of(3), secondFileLines("C_RULE_ID_EXPRESSION_OPERATE_ORDER", body, body));
    }

    @Test
    void lineCommentHeaderAfterABlockCommentHeader() throws Exception {
        assertEquals(List.of(), secondFileLines("C_RULE_ID_FILE_HEAD_COMMENT",
                new String[] {"/*", " * Copyright (c) Acme Corp. 2020-2024. All rights reserved.", " */", "int a;"},
                "// module b", "// Copyright (c) Acme Corp. 2020-2024. All rights reserved.", "int b;"));
    }

    @Test
    void commentedOutCodeOnTheLineOfAnEarlierFilesIfZero() throws Exception {
        List<DefectInstance> defects = secondFileDefects("C_RULE_ID_CODE_IN_COMMENT",
                new String[] {"int a;", "#if 0", "int b;", "#endif", "int c;"},
                "int x;", "// y = z;", "int w;");
        // Joining the line number and the message checks both the place and the text, and exactly
        // one defect is expected.
        assertEquals(List.of("2 Delete unused code segments. Do not comment them out."), defects.stream()
                .map(defect -> defect.getMainBuggyLineNumber() + " " + defect.getMessage()).collect(Collectors.toList()));
    }
}
