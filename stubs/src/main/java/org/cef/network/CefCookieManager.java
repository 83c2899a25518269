// Stand-in for JCEF's org.cef.network.CefCookieManager: the browsers' cookie store, kept in memory by URL.
package org.cef.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CefCookieManager {
    private static final CefCookieManager GLOBAL = new CefCookieManager();

    private final Map<String, List<CefCookie>> cookies = new ConcurrentHashMap<>();

    public static CefCookieManager getGlobalManager() {
        return GLOBAL;
    }

    /**
     * Kept only in this map by exact URL, not CEF's browser store.
     */
    public boolean setCookie(String url, CefCookie cookie) {
        List<CefCookie> list = cookies.computeIfAbsent(url, u -> new CopyOnWriteArrayList<>());
        list.removeIf(c -> c.name.equals(cookie.name));
        return list.add(cookie);
    }
}
