// Stand-in for JCEF's org.cef.CefClient: a browser client; here it keeps the message routers its pages' queries go to.
package org.cef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cef.browser.CefMessageRouter;

public class CefClient {
    private final List<CefMessageRouter> routers = new CopyOnWriteArrayList<>();

    public void addMessageRouter(CefMessageRouter router) {
        routers.add(router);
    }

    public void removeMessageRouter(CefMessageRouter router) {
        routers.remove(router);
    }

    /** Stand-in internals: the routers, in the order they were added. */
    public List<CefMessageRouter> getMessageRouters() {
        return routers;
    }
}
