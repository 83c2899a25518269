/*
 * Integer language codes; DEFAULT is -1, outside the 0 to 2 range.
 */
package com.huawei.codebot.db.model;

public class LanguageType {
    public static final int DEFAULT = -1;
    public static final int JAVA = 0;
    public static final int CXX = 1;
    public static final int PYTHON = 2;
}
