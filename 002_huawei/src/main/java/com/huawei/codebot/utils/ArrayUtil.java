package com.huawei.codebot.utils;

/**
 * Helper methods to process array.
 *
 */
public class ArrayUtil {
    /**
     * 判断元素是否被忽略
     *
     * @param element 元素
     * @param ignoredElements 忽略的元素进
     * @param ignoreCase 是否忽略大小写
     * @return 是否忽略
     */
    public static boolean isIgnoredBy(String element, String[] ignoredElements, boolean ignoreCase) {
        // A null or empty ignore list ignores nothing.
        if (ignoredElements == null || ignoredElements.length == 0) {
            return false;
        }

        // A null entry in ignoredElements throws, and a null element never matches.
        for (String ignoredElement : ignoredElements) {
            if (ignoreCase) {
                if (ignoredElement.equalsIgnoreCase(element)) {
                    return true;
                }
            } else {
                if (ignoredElement.equals(element)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Return true if strings contains targetString
     *
     * @param strings String[]
     * @param targetString string to be searched
     * @return contains or not
     */
    public static boolean contains(String[] strings, String targetString) {
        // strings must not be null and must hold no null entries, or this throws.
        for (String str : strings) {
            if (str.equals(targetString)) {
                return true;
            }
        }

        return false;
    }
}
