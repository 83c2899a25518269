/*
 * Checks duplicate enum values in a file where another enum holds a value too large for an int.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.enumuniquevalues;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

class EnumUniqueValuesCheckerTest extends CxxRuleCase {
    @Test
    void valueAboveIntRangeLeavesTheOtherEnumsChecked() throws Exception {
        assertEquals(List.of(2), defectLines("C_RULE_ID_ENUM_UNIQUE_VALUE", "e.c",
                "enum Mask { MASK_ALL = 4294967295 };",
                "enum Color { RED = 1, GREEN = 1 };"));
    }
}
