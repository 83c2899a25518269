// Stand-in for JCEF's org.cef.network.CefResponse: the response headers a resource handler fills.
package org.cef.network;

public abstract class CefResponse {
    public abstract void setStatus(int status);

    public abstract void setStatusText(String statusText);

    public abstract void setMimeType(String mimeType);
}
