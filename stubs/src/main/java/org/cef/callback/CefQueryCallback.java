// Stand-in for JCEF's org.cef.callback.CefQueryCallback: answers a page query (the page's onSuccess or onFailure).
package org.cef.callback;

public interface CefQueryCallback {
    void success(String response);

    void failure(int errorCode, String errorMessage);
}
