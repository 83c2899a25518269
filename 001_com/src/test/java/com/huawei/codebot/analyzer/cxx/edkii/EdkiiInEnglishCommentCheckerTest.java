package com.huawei.codebot.analyzer.cxx.edkii;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * One checker instance run over two files, as the entries run it over a repository.
 */
class EdkiiInEnglishCommentCheckerTest extends CxxRuleCase {
    @Test
    void chineseCommentOnSameLineOfSecondFile() throws Exception {
        assertEquals(Set.of("a.c:1", "b.c:1"), Set.copyOf(defectPlaces("C_RULE_ID_EDKII_IN_ENGLISH_COMMENT",
                write("a.c", "/* 中文 */", "int a;"), write("b.c", "/* 注释 */", "int b;"))));
    }
}
