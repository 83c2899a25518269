// Stand-in for JCEF's org.cef.network.CefRequest: a request of a page.
package org.cef.network;

public abstract class CefRequest {
    public abstract String getURL();
}
