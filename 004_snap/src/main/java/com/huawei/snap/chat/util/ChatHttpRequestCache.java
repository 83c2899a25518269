package com.huawei.snap.chat.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 对话请求去重缓存
 *
 * Remembers the trace ids of the chat requests sent and of the responses parsed, so a request or a
 * response met twice (a retry, a re-delivered stream) is handled once. Holds the latest {@link #MAX_SIZE}
 * ids of each kind.
 */
public final class ChatHttpRequestCache {
    private static final int MAX_SIZE = 200;

    private static final Set<String> REQUEST_IDS = newBoundedSet();

    private static final Set<String> RESPONSE_IDS = newBoundedSet();

    private ChatHttpRequestCache() {
    }

    private static Set<String> newBoundedSet() {
        return Collections.synchronizedSet(Collections.newSetFromMap(new LinkedHashMap<>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > MAX_SIZE;
            }
        }));
    }

    public static void addRequestId(String traceId) {
        if (traceId != null) {
            REQUEST_IDS.add(traceId);
        }
    }

    public static boolean hadSendRequest(String traceId) {
        return traceId != null && REQUEST_IDS.contains(traceId);
    }

    public static void addResponseId(String traceId) {
        if (traceId != null) {
            RESPONSE_IDS.add(traceId);
        }
    }

    public static boolean hadParseResponse(String traceId) {
        return traceId != null && RESPONSE_IDS.contains(traceId);
    }
}
