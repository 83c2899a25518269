/*
 * Comparators that order line numbers by absolute value first, with the negative value first when
 * absolute values tie, e.g. 3, -2, 2, -1 sorts to -1, -2, 2, 3. The first three apply this rule to
 * a plain Integer, to BuggyLineToDefectInstance entries and to the value of a Pair. The last
 * compares main buggy line numbers directly.
 */
package com.huawei.codebot.framework.utils;

import com.huawei.codebot.framework.model.BuggyLineToDefectInstance;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Comparator;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 比较器工具类
 */
public class ComparatorUtil {
  /**
   * 让行号 2 排在 -2 后面，其他情况下按照绝对值从小到大排序
   */
  public static final Comparator<Integer> LINE_COMPARATOR = (i1, i2) -> {
    // Math.abs and the signed comparisons below use the unboxed Integers, so a null element
    // throws.
    int absI1 = Math.abs(i1);
    int absI2 = Math.abs(i2);
    if (absI1 < absI2) {
      return -1;
    }
    if (absI2 < absI1) {
      return 1;
    }
    if (i1 < i2) {
      return -1;
    }
    if (i1 > i2) {
      return 1;
    }
    return 0;
  };

  /**
   * 给 BuggyLineToDefectInstance 列表排序 1. 首先按照行号升序排序 (绝对值比较) 2.
   * 如果绝对值一样大，负值在前，正值在后 3. 如果行号相同，索引小的排在前面
   */
  public static final Comparator<BuggyLineToDefectInstance> DEFECT_INSTANCE_COMPARATOR =
      (final BuggyLineToDefectInstance p1, final BuggyLineToDefectInstance p2) -> {
        int i1 = p1.buggyLineNumber;
        int i2 = p2.buggyLineNumber;
        int absI1 = Math.abs(i1);
        int absI2 = Math.abs(i2);
        if (absI1 < absI2) {
          return -1;
        }
        if (absI2 < absI1) {
          return 1;
        }
        if (i1 < i2) {
          return -1;
        }
        if (i1 > i2) {
          return 1;
        }
        // 行号相同
        return p1.index - p2.index;
      };

  /**
   * 按 Pair 的值（行号）的绝对值升序排序，绝对值相同时负值在前
   */
  public static final Comparator<Pair<Integer, Integer>> FIXED_LINE_NUMBER_COMPARATOR =
      (final Pair<Integer, Integer> p1, final Pair<Integer, Integer> p2) -> {
        // Only the Pair's value is compared; the key has no effect on the order.
        int i1 = p1.getValue();
        int i2 = p2.getValue();
        int absI1 = Math.abs(i1);
        int absI2 = Math.abs(i2);
        if (absI1 < absI2) {
          return -1;
        }
        if (absI2 < absI1) {
          return 1;
        }
        if (i1 < i2) {
          return -1;
        }
        if (i1 > i2) {
          return 1;
        }
        return 0;
      };

  /**
   * 给 DefectInstance 进行比较，行号小的--即靠近文件头部的排在前头
   */
  public static final Comparator<DefectInstance> DEFECT_INSTANCE_LAZY_FIX_COMPARATOR =
      (final DefectInstance p1, final DefectInstance p2) -> {
        int i1 = p1.getMainBuggyLineNumber();
        int i2 = p2.getMainBuggyLineNumber();
        // Plain signed ascending order, with no absolute-value step, so -5 sorts before 1.
        return i1 - i2;
      };
}
