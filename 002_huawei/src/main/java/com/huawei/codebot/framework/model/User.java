package com.huawei.codebot.framework.model;

/**
 * A user who resolved the defects of a file (DefectFile.resolvers). No caller fills it yet.
 */
public class User {
}
