package com.huawei.toolkit.bean;

import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.auth.AbstractCredentials;

import org.apache.commons.lang3.StringUtils;

/**
 * 请求客户端：不带凭证时用于登录、换票、续期等尚无用户凭证的调用，请求不签名；带凭证类型时用 HCS 登录的凭证签名
 */
public class HcsClient extends SDKClient {
    public HcsClient(String api) {
        super(api);
    }

    /**
     * 带上报格式的客户端；格式非空时加 User-Agent 头，与 SDKClient 相同
     *
     * @param api 接口地址
     * @param apiReportFormat 上报格式
     */
    public HcsClient(String api, String apiReportFormat) {
        super(api);
        if (StringUtils.isNotBlank(apiReportFormat)) {
            addHeader(CommonConstants.POLARIS_AGENT_KEY, String.format(CommonConstants.POLARIS_AGENT_VALUE,
                apiReportFormat));
        }
    }

    /**
     * A client whose requests are signed with the HCS login's credential.
     */
    public HcsClient(String api, CredentialType credentialType, String apiReportFormat) {
        super(api, credentialType, apiReportFormat);
    }

    @Override
    protected AbstractCredentials credentials() {
        return CommonUtil.initHcsCredential(this.credentialType);
    }
}
