// Stand-in for the OBS SDK's com.obs.services.ObsClient: an OBS client bound to its keys and a copy of its
// configuration (the plug-in only builds and caches clients).
package com.obs.services;

/**
 * OBS client.
 */
public class ObsClient {
    private final String accessKey;

    private final String secretKey;

    private final String securityToken;

    private final ObsConfiguration config;

    public ObsClient(String accessKey, String secretKey, ObsConfiguration config) {
        this(accessKey, secretKey, null, config);
    }

    public ObsClient(String accessKey, String secretKey, String securityToken, ObsConfiguration config) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.securityToken = securityToken;
        this.config = config.clone();
    }

    public String getEndPoint() {
        return config.getEndPoint();
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
