// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefBrowserBuilder: builds a browser.
package com.intellij.ui.jcef;

public class JBCefBrowserBuilder {
    private JBCefClient client;
    private String url;
    private boolean offScreenRendering;

    public JBCefBrowserBuilder setClient(JBCefClient client) {
        this.client = client;
        return this;
    }

    public JBCefBrowserBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Ignored by createBrowser; the platform uses it to choose off-screen rendering.
     */
    public JBCefBrowserBuilder setOffScreenRendering(boolean offScreenRendering) {
        this.offScreenRendering = offScreenRendering;
        return this;
    }

    public JBCefBrowser createBrowser() {
        return new JBCefBrowser(client == null ? new JBCefClient() : client, url);
    }
}
