/*
 * Matches function names and code lines against ';'-separated prefix lists taken from rule option
 * strings.
 */
package com.huawei.codebot.analyzer.cxx.dt.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 开发者测试检查工具
 */
public class DevTestCheckUtil {

    /**
     * 函数是后处理函数
     *
     * @param funcName   funcName
     * @param funcConfig funcConfig
     * @return 函数是否是后处理函数
     */
    public static boolean isDevTestPostFunc(String funcName, String funcConfig) {
        // True when the name starts with any configured prefix; an empty or null option gives no
        // prefixes, so no name matches.
        Set<String> postFuncSet = getFuncByKey(funcConfig);
        return postFuncSet.stream().anyMatch(funcName::startsWith);
    }

    /**
     * 获取配置的函数
     *
     * @param key key
     * @return 函数集
     */
    private static Set<String> getFuncByKey(String key) {
        // Only the whole string is trimmed: 'a;b;' gives {a, b} because split drops trailing empty
        // parts, while 'a; b' keeps ' b' with its leading space.
        if (StringUtils.isNotEmpty(key)) {
            String[] funcArr = key.trim().split(";");
            return new HashSet<>(Arrays.asList(funcArr));
        }
        return new HashSet<>(0);
    }

    /**
     * 函数是断言请求
     *
     * @param code       code
     * @param funcConfig funcConfig
     * @return 该行名称是否是断言函数
     */
    public static boolean isAssetFunc(String code, String funcConfig) {
        if (StringUtils.isEmpty(code)) {
            return false;
        }

        Set<String> assetFuncSet = getFuncByKey(funcConfig);
        for (String assetFunc : assetFuncSet) {
            // Leading spaces of the code line are ignored before the prefix test.
            if (code.trim().startsWith(assetFunc)) {
                return true;
            }
        }

        return false;
    }

}
