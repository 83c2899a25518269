/*
 * Shared string literals for the test-case rules: brackets, quotes, path separators and call
 * prefixes matched against raw source lines.
 */
package com.huawei.codebot.analyzer.cxx.testcase.constant;

import java.util.ArrayList;
import java.util.List;

public class CharacterConstant {

    public final static String RIGHT_CURLY_BRACKET = "}";

    public final static String LEFT_CURLY_BRACKET = "{";

    public final static String LEFT_BRACKET = "(";

    public final static String RIGHT_BRACKET = ")";

    public final static String RETURN_FLAG = "return";

    public final static String PRINT_FUNC = "printf(";

    public final static String SYS_COMMAND_FUNC = "system(";

    public final static String END_TAR = "\"";

    public final static String DOT = ".";

    /**
     * Regex-escaped dot for String.split, where a bare '.' would match any character.
     */
    public final static String DOT_SPLIT = "\\.";

    public final static String SEMICOLON = ":";

    public final static String LEFT_SLASH = "/";

    public final static String RIGHT_SLASH = "\\";

    public final static String EQUALS = "=";

    public final static String COLON = ";";

    public final static String DOUBLE_COLON = "::";

    /**
     * Mutable list filled below; both entries are needed because in 'a.xlsx' the '.xls' match is
     * followed by 'x' and is rejected by containsTargetSuffix.
     */
    public final static List<String> STORAGE_SUFFIX = new ArrayList<>(10);

    static {
        STORAGE_SUFFIX.add(".xlsx");
        STORAGE_SUFFIX.add(".xls");
    }

}
