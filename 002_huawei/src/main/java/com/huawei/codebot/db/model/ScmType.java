/*
 * Integer codes for source control types; DEFAULT is -1.
 */
package com.huawei.codebot.db.model;

public class ScmType {
    public static final int DEFAULT = -1;
    public static final int SUBVERSION = 0;
    public static final int GIT = 1;
}
