package com.huawei.toolkit.helper;

import com.huawei.toolkit.service.LoginService;

import org.apache.commons.lang3.StringUtils;

/**
 * AK/SK 工具：保存的 AK/SK（state）与当前登录使用的 AK/SK
 */
public class AkSkHelper {
    private static final String AK_KEY = "aksk.access";

    private static final String SK_KEY = "aksk.secret";

    /**
     * 保存 AK/SK，供登录与下次自动登录使用
     *
     * @param accessKeyId Access Key ID
     * @param secretAccessKey Secret Access Key
     */
    public static void saveAkSk(String accessKeyId, String secretAccessKey) {
        TokenHelper.save(AK_KEY, StringUtils.trimToEmpty(accessKeyId));
        TokenHelper.save(SK_KEY, StringUtils.trimToEmpty(secretAccessKey));
    }

    public static String getStateAk() {
        return TokenHelper.read(AK_KEY);
    }

    public static String getStateSk() {
        return TokenHelper.read(SK_KEY);
    }

    /**
     * 保存的 AK/SK 是否不完整
     *
     * @return boolean
     */
    public static boolean checkAkSkIsEmpty() {
        return StringUtils.isAnyBlank(getStateAk(), getStateSk());
    }

    /**
     * 当前登录使用的 AK（LoginService.setAkSk 设入，登出时清空），用于请求签名
     *
     * @return String
     */
    public static String getAccessKeyId() {
        return LoginService.getInstance().getTempAk();
    }

    /**
     * 当前登录使用的 SK，用于请求签名
     *
     * @return String
     */
    public static String getSecretAccessKey() {
        return LoginService.getInstance().getTempSk();
    }
}
