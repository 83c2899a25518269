/*
 * Checks the platform version string format before any version comparison.
 */
package com.huawei.toolkit.helper;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验工具
 */
public class ValidatorHelper {
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)*");

    /**
     * 工具平台版本号是否无效（为空或不是以点分隔的数字）
     *
     * @param version 版本号
     * @return boolean
     */
    public static boolean invalidToolkitVersion(String version) {
        // Examples: "1.2.3" and " 1.2 " are valid, the second after trimming; "1.2-beta", "v1" and
        // "" are invalid.
        return StringUtils.isBlank(version) || !VERSION_PATTERN.matcher(version.trim()).matches();
    }
}
