/*
 * Compares dot-separated version strings numerically, one segment at a time, with lenient parsing
 * of each segment.
 */
package com.huawei.toolkit.helper;

/**
 * 版本比较工具
 */
public class VersionCompareHelper {
    /**
     * 按点分隔的数字逐段比较版本，缺少的段按 0；每段只取开头的数字（如 1.2.3-beta 的第三段为 3）
     *
     * @param first 版本一
     * @param second 版本二
     * @return 负数、0、正数分别表示版本一低于、等于、高于版本二
     */
    public static int compareVersion(String first, String second) {
        String[] firstParts = first.trim().split("\\.");
        String[] secondParts = second.trim().split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            // A shorter version is padded with 0, so "1.0" equals "1", and "1.10" is greater than
            // "1.9" because 10 > 9.
            long a = i < firstParts.length ? leadingNumber(firstParts[i]) : 0;
            long b = i < secondParts.length ? leadingNumber(secondParts[i]) : 0;
            if (a != b) {
                return Long.compare(a, b);
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        // Stops after 18 digits so parseLong cannot overflow a long; a segment with no leading
        // digit, such as "rc1", counts as 0.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
