/*
 * Merges overlapping editor ranges into a shorter list by sorting on start position and sweeping
 * once.
 */
package com.huawei.fixbot.common.crossengine;

import com.huawei.fixbot.common.utils.FixUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.Range;

/**
 * 提供三方工具的公共方法
 */
public class CrossEngineUtils {

  /**
   * 将多个range列表中有交集的区间合并
   *
   * @param ranges 输入中所有区间
   * @return 合并后的结果
   */
  public static List<Range> mergeIntersectRange(List<Range> ranges) {
    // 排序
    ranges.sort((range0, range1) -> FixUtil.comparePosition(range0.getStart(), range1.getStart()));

    List<Range> result = new ArrayList<>();
    Range nowRange = null;
    for (Range range : ranges) {
      // A new range starts only when the current end compares strictly before the next start, so
      // touching ranges are joined. Copying the range keeps setEnd from changing the caller's
      // Range.
      if (nowRange == null || FixUtil.comparePosition(nowRange.getEnd(), range.getStart()) < 0) {
        nowRange = new Range(range.getStart(), range.getEnd());
        result.add(nowRange);
      } else {
        nowRange.setEnd(FixUtil.comparePosition(nowRange.getEnd(), range.getEnd()) > 0
            ? nowRange.getEnd() : range.getEnd());
      }
    }

    return result;
  }
}
