// Stand-in for the IntelliJ Platform's com.intellij.util.net.HttpConfigurable: the IDE's proxy settings (no proxy here).
package com.intellij.util.net;

public class HttpConfigurable {
    private static final HttpConfigurable INSTANCE = new HttpConfigurable();

    public boolean USE_HTTP_PROXY;
    public String PROXY_HOST;
    public int PROXY_PORT = 80;
    public boolean PROXY_AUTHENTICATION;
    public String PROXY_EXCEPTIONS;
    private String proxyLogin;
    private String proxyPassword;

    public static HttpConfigurable getInstance() {
        return INSTANCE;
    }

    /**
     * Always null here, as is the password; the platform returns stored credentials.
     */
    public String getProxyLogin() {
        return proxyLogin;
    }

    public String getPlainProxyPassword() {
        return proxyPassword;
    }
}
