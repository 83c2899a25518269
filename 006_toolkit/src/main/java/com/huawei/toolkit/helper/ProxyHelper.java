/*
 * Turns the IDE's HTTP proxy settings into configuration for the cloud SDK and for the OBS client.
 * getObsProxy builds on getProxyConfigFromSetting, copying its host, port and credentials into an
 * OBS HttpProxyConfiguration.
 */
package com.huawei.toolkit.helper;

import com.huaweicloud.sdk.core.http.HttpConfig;
import com.intellij.util.net.HttpConfigurable;
import com.obs.services.HttpProxyConfiguration;

import java.util.Optional;

/**
 * 代理工具类
 *
 */
public class ProxyHelper {
    /**
     * 获取系统代理
     *
     * @return 系统代理
     */
    public static HttpConfig getProxyConfigFromSetting() {
        HttpConfig httpConfig = HttpConfig.getDefaultHttpConfig();
        // SSL verification stays on, and this config is returned without proxy fields when the IDE
        // proxy is disabled.
        httpConfig.withIgnoreSSLVerification(false);
        HttpConfigurable proxySettings = HttpConfigurable.getInstance();
        if (!proxySettings.USE_HTTP_PROXY) {
            return httpConfig;
        }
        httpConfig.setProxyHost(proxySettings.PROXY_HOST);
        httpConfig.setProxyPort(proxySettings.PROXY_PORT);
        // Credentials are copied only when proxy authentication is on; otherwise the username and
        // password keep their defaults, and getObsProxy copies those too.
        if (proxySettings.PROXY_AUTHENTICATION) {
            httpConfig.setProxyUsername(proxySettings.getProxyLogin());
            httpConfig.setProxyPassword(proxySettings.getPlainProxyPassword());
        }
        return httpConfig;
    }

    /**
     * 获取ObsProxy
     *
     * @return 代理认证
     */
    public static Optional<HttpProxyConfiguration> getObsProxy() {
        // Checked first so that callers get an empty Optional, not a proxy object, when the IDE
        // proxy is off.
        if (!HttpConfigurable.getInstance().USE_HTTP_PROXY) {
            return Optional.empty();
        }

        HttpConfig httpConfig = getProxyConfigFromSetting();
        HttpProxyConfiguration httpProxy = new HttpProxyConfiguration();
        httpProxy.setProxyAddr(httpConfig.getProxyHost());
        httpProxy.setProxyPort(httpConfig.getProxyPort());
        httpProxy.setProxyUName(httpConfig.getProxyUsername());
        httpProxy.setUserPasswd(httpConfig.getProxyPassword());
        return Optional.of(httpProxy);
    }
}
