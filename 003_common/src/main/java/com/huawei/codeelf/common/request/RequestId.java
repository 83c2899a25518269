package com.huawei.codeelf.common.request;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids of the plug-in's requests, counted up from 1 for the session; the newest id tells which
 * answer is still wanted.
 */
public final class RequestId {
    private static final AtomicInteger CURRENT = new AtomicInteger();

    private RequestId() {
    }

    /**
     * A new id, which becomes the current one.
     *
     * @return new id
     */
    public static int incrementAndGet() {
        return CURRENT.incrementAndGet();
    }

    /**
     * The id handed out last.
     *
     * @return current id
     */
    public static int currentRequestId() {
        return CURRENT.get();
    }
}
