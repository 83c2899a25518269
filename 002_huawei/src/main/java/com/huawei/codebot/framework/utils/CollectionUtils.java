package com.huawei.codebot.framework.utils;

import java.util.Collection;

/**
 * Null-safe emptiness checks of collections.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * @param collection collection, may be null
     * @return true if the collection is null or has no element
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * @param collection collection, may be null
     * @return true if the collection has an element
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
