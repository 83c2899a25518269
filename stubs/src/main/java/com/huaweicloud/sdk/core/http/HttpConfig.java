// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.http.HttpConfig: proxy and SSL settings of a client.
package com.huaweicloud.sdk.core.http;

/**
 * Client connection settings.
 */
public class HttpConfig {
    /**
     * Stored but never read, since this stub has no getter for it and its client never turns off
     * certificate checks, unlike the SDK, where true makes the client skip SSL verification.
     */
    private boolean ignoreSSLVerification;

    private String proxyHost;

    private int proxyPort;

    private String proxyUsername;

    private String proxyPassword;

    private int timeoutSeconds = 60;

    public static HttpConfig getDefaultHttpConfig() {
        return new HttpConfig();
    }

    public HttpConfig withIgnoreSSLVerification(boolean ignoreSSLVerification) {
        this.ignoreSSLVerification = ignoreSSLVerification;
        return this;
    }

    public void setIgnoreSSLVerification(boolean ignoreSSLVerification) {
        this.ignoreSSLVerification = ignoreSSLVerification;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }
}
