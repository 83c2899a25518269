/*
 * Goes over every DefectFixerType4Java value and asks ReleasedFixerSet4Java for its fixer by the
 * value's name, expecting either a fixer of that same type or, for the ids in WITHOUT_FIXER, a
 * CodeBotMissArgumentException.
 */
package com.huawei.codebot.analyzer.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.codebot.framework.exception.CodeBotMissArgumentException;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ReleasedFixerSet4JavaTest {
    /**
     * Ids that no fixer class names.
     */
    private static final Set<DefectFixerType4Java> WITHOUT_FIXER = EnumSet.of(DefectFixerType4Java.UNNECESSARY_NEW,
        DefectFixerType4Java.RETURN_TEMPORARY_VARIABLE, DefectFixerType4Java.TO_ARRAY, DefectFixerType4Java.PACKAGE_NAME);

    @Test
    void everyIdGetsTheFixerThatNamesItAndOthersAreRefused() throws Exception {
        for (DefectFixerType4Java type : DefectFixerType4Java.values()) {
            if (WITHOUT_FIXER.contains(type)) {
                // The message argument names the id, so a failure shows which one was not refused.
                assertThrows(CodeBotMissArgumentException.class,
                    () -> ReleasedFixerSet4Java.createGenericDefectFixer(type.toString()), type.toString());
            } else {
                // The fixer's own info must give back the type it was looked up by.
                assertEquals(type, ReleasedFixerSet4Java.createGenericDefectFixer(type.toString()).getFixerInfo().getType());
            }
        }
        // The name BOOL_VARIABLE_NAME is refused as well.
        assertThrows(CodeBotMissArgumentException.class,
            () -> ReleasedFixerSet4Java.createGenericDefectFixer("BOOL_VARIABLE_NAME"));
    }
}
