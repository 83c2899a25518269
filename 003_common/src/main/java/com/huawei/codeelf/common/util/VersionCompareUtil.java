package com.huawei.codeelf.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares dotted version strings such as "2023.2.5".
 */
public class VersionCompareUtil {
    private VersionCompareUtil() {
    }

    /**
     * Whether the IDE version is at least the required one. Parts are compared as numbers from the
     * left, a missing part counts as 0 and a non-numeric part ends the comparison as equal, so
     * "2023.2" meets "2023.2.0" and "2023.10" meets "2023.9". A blank version never meets.
     *
     * @param requiredVersion lowest version accepted
     * @param ideVersion version of the running IDE
     * @return whether ideVersion >= requiredVersion
     */
    public static boolean checkIDEVersion(String requiredVersion, String ideVersion) {
        if (StringUtils.isBlank(requiredVersion) || StringUtils.isBlank(ideVersion)) {
            return false;
        }
        String[] required = requiredVersion.trim().split("\\.");
        String[] actual = ideVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(required.length, actual.length); i++) {
            Integer requiredPart = i < required.length ? toNumber(required[i]) : Integer.valueOf(0);
            Integer actualPart = i < actual.length ? toNumber(actual[i]) : Integer.valueOf(0);
            if (requiredPart == null || actualPart == null) {
                return true;
            }
            if (!requiredPart.equals(actualPart)) {
                return actualPart > requiredPart;
            }
        }
        return true;
    }

    private static Integer toNumber(String part) {
        return StringUtils.isNumeric(part) ? Integer.valueOf(part) : null;
    }
}
