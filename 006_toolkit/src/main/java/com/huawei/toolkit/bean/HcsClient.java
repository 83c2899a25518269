package com.huawei.toolkit.bean;

import com.huawei.toolkit.constants.CommonConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * 不带凭证的请求客户端：登录、换票、续期等尚无用户凭证的调用使用，请求不签名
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
}
