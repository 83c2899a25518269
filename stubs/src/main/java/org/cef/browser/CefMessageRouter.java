// Stand-in for JCEF's org.cef.browser.CefMessageRouter: hands a page's queries (window.<query function>) to its handlers, as the native router does.
package org.cef.browser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandler;

/**
 * Each query goes to the handlers in order until one answers true; a query no handler takes is cancelled (the page's
 * onFailure gets -1). A taken query stays pending, so the page or dispose can cancel it, until its callback has
 * answered (a persistent one until it fails).
 */
public class CefMessageRouter {
    private final CefMessageRouterConfig config;
    private final List<CefMessageRouterHandler> handlers = new CopyOnWriteArrayList<>();
    /** Pending queries: how each is cancelled. */
    private final Map<Long, Runnable> pending = new ConcurrentHashMap<>();

    private CefMessageRouter(CefMessageRouterConfig config) {
        this.config = config;
    }

    public static CefMessageRouter create(CefMessageRouterConfig config) {
        return new CefMessageRouter(config);
    }

    public boolean addHandler(CefMessageRouterHandler handler, boolean first) {
        if (first) {
            handlers.add(0, handler);
        } else {
            handlers.add(handler);
        }
        return true;
    }

    /** Cancels the pending queries (their handlers are told), then drops the handlers. */
    public void dispose() {
        pending.keySet().forEach(this::cancel);
        handlers.clear();
    }

    /** Stand-in internals: the page's query, as window.<query function>({request, persistent, onSuccess, onFailure}). */
    public void query(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent,
        CefQueryCallback callback) {
        AtomicBoolean done = new AtomicBoolean();
        CefQueryCallback answer = new CefQueryCallback() {
            @Override
            public void success(String response) {
                if (!done.get()) {
                    done.set(!persistent);
                    callback.success(response);
                    if (!persistent) {
                        pending.remove(queryId);
                    }
                }
            }

            @Override
            public void failure(int errorCode, String errorMessage) {
                if (!done.getAndSet(true)) {
                    pending.remove(queryId);
                    callback.failure(errorCode, errorMessage);
                }
            }
        };
        for (CefMessageRouterHandler handler : handlers) {
            pending.put(queryId, () -> handler.onQueryCanceled(browser, frame, queryId));
            if (handler.onQuery(browser, frame, queryId, request, persistent, answer)) {
                return;
            }
            pending.remove(queryId);
        }
        answer.failure(-1, "The query has been canceled");
    }

    /** Stand-in internals: the page's window.<cancel function>(queryId): the handler that took the query is told. */
    public void cancel(long queryId) {
        Runnable cancel = pending.remove(queryId);
        if (cancel != null) {
            cancel.run();
        }
    }

    /** Names of the page's functions: window.<jsQueryFunction> queries, window.<jsCancelFunction> cancels. */
    public static class CefMessageRouterConfig {
        public String jsQueryFunction;
        public String jsCancelFunction;

        public CefMessageRouterConfig(String queryFunction, String cancelFunction) {
            jsQueryFunction = queryFunction;
            jsCancelFunction = cancelFunction;
        }
    }
}
