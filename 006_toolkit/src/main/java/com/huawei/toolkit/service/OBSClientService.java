/*
 * Hands out OBS clients, caching one per endpoint, all built from one configuration with a 30 s
 * socket timeout, a single error retry and an optional proxy. getObsClient prefers the temporary
 * credentials from the login token. Without a token it falls back to the configured AK/SK, and
 * tells the user when that pair is incomplete. clearCacheClients empties the cache, so the next
 * request builds its client with the credentials current at that time.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.helper.AkSkHelper;
import com.huawei.toolkit.helper.ProxyHelper;
import com.huawei.toolkit.notification.LoginNotification;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class OBSClientService {
    private static final OBSClientService INSTANCE = new OBSClientService();

    private static final int SOCKET_TIMEOUT = 30000;

    private static final int MAX_ERROR_RETRY = 1;

    /**
     * Keyed by endpoint string; a concurrent map lets clearCacheClients run without taking the
     * lock that getObsClient holds.
     */
    private final Map<String, ObsClient> obsClientMap = new ConcurrentHashMap<>();

    /**
     * One configuration object shared by every client this service creates; its endpoint is
     * overwritten before each new client is built.
     */
    private final ObsConfiguration obsConfig;

    private OBSClientService() {
        obsConfig = new ObsConfiguration();
        obsConfig.setSocketTimeout(SOCKET_TIMEOUT);
        obsConfig.setMaxErrorRetry(MAX_ERROR_RETRY);
        ProxyHelper.getObsProxy().ifPresent(obsConfig::setHttpProxy);
    }

    public static OBSClientService getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized because it rewrites the shared configuration's endpoint and does a
     * check-then-put on the cache.
     */
    public synchronized Optional<ObsClient> getObsClient(String endPoint) {
        if (StringUtils.isBlank(endPoint)) {
            return Optional.empty();
        }

        if (obsClientMap.containsKey(endPoint)) {
            return Optional.ofNullable(obsClientMap.get(endPoint));
        }

        obsConfig.setEndPoint(endPoint);

        TokenInfo tokenInfo = LoginService.getInstance().getTokenInfo();

        if (ObjectUtils.isNotEmpty(tokenInfo)) {
            ObsClient obsClient = new ObsClient(tokenInfo.getAccess(), tokenInfo.getSecret(),
                tokenInfo.getSecurityToken(), obsConfig);
            obsClientMap.put(endPoint, obsClient);
            return Optional.of(obsClient);
        }

        // Returns empty without caching anything, so a later call tries again once AK/SK have been
        // set.
        if (StringUtils.isAnyBlank(AkSkHelper.getAccessKeyId(), AkSkHelper.getSecretAccessKey())) {
            LoginNotification.showResetAkSkMessage("The AK/SK is empty.");
            return Optional.empty();
        }
        ObsClient obsClient = new ObsClient(AkSkHelper.getAccessKeyId(), AkSkHelper.getSecretAccessKey(),
                obsConfig);
        obsClientMap.put(endPoint, obsClient);
        return Optional.of(obsClient);
    }

    public void clearCacheClients() {
        obsClientMap.clear();
    }
}
