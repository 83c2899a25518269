// Stand-in for JCEF's org.cef.callback.CefCallback: lets a pending request go on.
package org.cef.callback;

public interface CefCallback {
    void Continue();
}
