/*
 * Builds a new SDK client on every call. getClient checks the login state and returns a
 * GLOBAL-credential client when logged in, or an endpoint-only client otherwise.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.SDKClient;
import com.huawei.toolkit.bean.enumtype.CredentialType;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class SDKClientService {
    private static final SDKClientService INSTANCE = new SDKClientService();

    public static SDKClientService getInstance() {
        return INSTANCE;
    }

    public ClientApi getClientWithCredential(
            String endpoint, CredentialType credentialType, String apiReportFormat) {
        return new SDKClient(endpoint, credentialType, apiReportFormat);
    }

    public ClientApi getClient(String endpoint, String apiReportFormat) {
        AtomicBoolean isLogin = new AtomicBoolean(false);
        // The flag is read right after subscribe returns, so only login info delivered before then
        // counts; if none arrives by that point, isLogin stays false and the endpoint-only client
        // is returned.
        LoginService.getInstance().getLoginInfo().take(1).subscribe(loginInfo -> isLogin.set(loginInfo.isLogin()));
        if (isLogin.get()) {
            return this.getClientWithCredential(endpoint, CredentialType.GLOBAL, apiReportFormat);
        } else {
            return new SDKClient(endpoint);
        }
    }
}
