package com.huawei.codebot.framework.model;

/**
 * Summary data of a check run from an IDE, stored through AnalyzeDBUtil.putIDESummaryInfo. No
 * caller fills it yet.
 */
public class IDETypeData {
}
