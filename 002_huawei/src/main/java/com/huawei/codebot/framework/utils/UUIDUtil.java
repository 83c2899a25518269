package com.huawei.codebot.framework.utils;

import org.bson.types.ObjectId;

/**
 * Makes the ids of the records CodeBot stores.
 */
public final class UUIDUtil {
    private UUIDUtil() {
    }

    /**
     * a new unique id of 24 hexadecimal characters (a BSON ObjectId, so ids sort by creation time)
     *
     * @return the id
     */
    public static String get24UUID() {
        return new ObjectId().toHexString();
    }
}
