// Stand-in for the OBS SDK's com.obs.services.ObsConfiguration: endpoint, timeouts, retries and proxy of an OBS client.
package com.obs.services;

/**
 * OBS client settings.
 */
public class ObsConfiguration implements Cloneable {
    private String endPoint;

    /**
     * Unset, this and maxErrorRetry stay 0 in this stub, whereas the SDK's constructor starts both
     * at nonzero defaults.
     */
    private int socketTimeout;

    private int maxErrorRetry;

    private HttpProxyConfiguration httpProxy;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getMaxErrorRetry() {
        return maxErrorRetry;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public HttpProxyConfiguration getHttpProxy() {
        return httpProxy;
    }

    public void setHttpProxy(HttpProxyConfiguration httpProxy) {
        this.httpProxy = httpProxy;
    }

    @Override
    public ObsConfiguration clone() {
        try {
            return (ObsConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
