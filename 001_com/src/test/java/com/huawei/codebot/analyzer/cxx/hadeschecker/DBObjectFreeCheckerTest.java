/*
 * Checks the rule on db objects whose create and release calls name a table beginning with obj,
 * and asserts where it reports an early return between the two calls.
 */
package com.huawei.codebot.analyzer.cxx.hadeschecker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Creates and releases of db objects whose table name begins with obj.
 */
class DBObjectFreeCheckerTest extends CxxRuleCase {
    /**
     * Work returns early without a release; Clean releases before its return.
     */
    @Test
    void returnBeforeReleaseOfTableNamedObject() throws Exception {
        assertEquals(List.of(5), defectLines("C_RULE_ID_DB_OBJECT_FREE", "d.c",
                "void Work(void)",
                "{",
                "    db_create_objectx_obj_add();",
                "    Prepare();",
                "    if (Fail()) {",
                "        return;",
                "    }",
                "    db_release_objectx_object();",
                "}",
                "",
                "void Clean(void)",
                "{",
                "    db_create_objectx_obj_add();",
                "    Prepare();",
                "    if (Fail()) {",
                "        db_release_objectx_object();",
                "        return;",
                "    }",
                "    db_release_objectx_object();",
                "}"));
    }
}
