/*
 * Checks that `MapUtil.updateKey` moves a value from one key to another in place.
 */
package com.huawei.codebot.db.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Map helpers of the database layer.
 */
class MapUtilTest {
    @Test
    void updateKeyRenamesTheKey() {
        // The entries are copied into a `HashMap` because `Map.of` is immutable and `updateKey`
        // changes the map it is given.
        Map<String, Integer> map = new HashMap<>(Map.of("old", 1, "other", 2));
        MapUtil.updateKey(map, "old", "new");
        // The key `old` is gone, `new` holds its value and the other entry is untouched.
        assertEquals(Map.of("new", 1, "other", 2), map);
    }
}
