/*
 * Two string labels for a project: internal, or external as a library.
 */
package com.huawei.codebot.db.model;

public class CommonType {
    public static final String INTERNAL_PROJECT = "internal";
    public static final String EXTERNAL_PROJECT = "library";
}
