package com.huawei.codebot.framework.model;

/**
 * A buggy line number paired with the position of its defect instance in a list, for sorting the
 * instances by line (ComparatorUtil.DEFECT_INSTANCE_COMPARATOR).
 */
public class BuggyLineToDefectInstance {
    public int buggyLineNumber;

    public int index;
}
