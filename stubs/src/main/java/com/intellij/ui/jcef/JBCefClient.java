// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefClient: a browser client: the handlers of its browsers.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

public class JBCefClient implements Disposable {
    private volatile boolean disposed;

    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        disposed = true;
    }
}
