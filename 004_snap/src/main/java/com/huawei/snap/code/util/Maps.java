/*
 * Merges any number of maps into one read-only map; on duplicate keys the later map's value wins.
 */
package com.huawei.snap.code.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Maps {
    private static final Logger log = LoggerFactory.getLogger(Maps.class);

    private Maps() {
    }

    /**
     * 合并多个 Map，合并时，如果 Key 重复，则后面的 Map的值会覆盖前面的值
     *
     * @param maps 1 到多个 Map
     * @param <K>  类类型
     * @param <V>  值类型
     * @return 合并后的Map
     */
    @SafeVarargs
    public static <K, V> Map<K, V> merge(final @NotNull Map<K, V>... maps) {
        // A null array gives null, not an empty map.
        if (maps == null) {
            return null;
        }

        if (maps.length == 0) {
            return Collections.emptyMap();
        }

        if (maps.length == 1) {
            // A single map is copied with Map.copyOf, which gives an unmodifiable copy and throws
            // on null keys or values.
            return Map.copyOf(maps[0]);
        }

        return mergeNonEmpty(maps);
    }

    /**
     * 提出非常用逻辑
     */
    private static <K, V> Map<K, V> mergeNonEmpty(final @NotNull Map<K, V>... maps) {
        Map<K, V> all = null;
        if (maps == null) {
            return null;
        }
        // Empty maps are skipped, so a HashMap is created only when some input has entries;
        // merging {a=1} with {a=2, b=3} gives {a=2, b=3}.
        for (final var m : maps) {
            if (!m.isEmpty()) {
                if (all == null) {
                    all = new HashMap<>();
                }
                all.putAll(m);
            }
        }
        return all == null ? Collections.emptyMap() : Collections.unmodifiableMap(all);
    }
}
