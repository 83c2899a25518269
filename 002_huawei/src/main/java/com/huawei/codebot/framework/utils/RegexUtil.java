package com.huawei.codebot.framework.utils;

/**
 * Regex Util
 */
public class RegexUtil {
    /**
     * remove comments and leading blank lines
     *
     * @param origin the source code
     * @return the source code without comments
     */
    public static String removeComments(String origin) {
        String updatedStr = origin;

        // delete multi-line comment
        updatedStr = updatedStr.replaceAll("/\\*{1,2}[\\s\\S]*?\\*/", "");
        // delete single line comment
        updatedStr = updatedStr.replaceAll("\\/\\/.*", "");
        // delete blank line at the start of the text
        updatedStr = updatedStr.replaceAll("^\\s*\\n", "");

        return updatedStr;
    }

    /**
     * Remove Blank
     *
     * @param origin the source code
     * @return the code without blank
     */
    public static String removeBlanks(String origin) {
        String updatedStr = origin;

        updatedStr = updatedStr.replaceAll("\\r\\n", "");
        // This also covers the \r\n pass above. All whitespace goes, so "int a = 1;" becomes
        // "inta=1;".
        updatedStr = updatedStr.replaceAll("\\s+", "");

        return updatedStr;
    }
}
