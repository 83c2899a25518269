/*
 * Reads clang-format line regions stored in SARIF fix properties and turns them into a
 * clang-format command. Each fix is read on its own, and missing or malformed data yields nothing
 * for that fix. The regions of all fixes are then merged through
 * CrossEngineUtils.mergeIntersectRange before the command is assembled.
 */
package com.huawei.fixbot.common.crossengine;

import com.contrastsecurity.sarif.Fix;
import com.contrastsecurity.sarif.PropertyBag;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class ClangFormatUtils {

  /**
   * 多个fix对应的clang-format命令， 会自动调用getClangFormatRange
   *
   * @param allFix 多个fix
   * @return clang-format命令, 如果为空表示不包含clang-format, 多个range用空格分割
   */
  public static String getClangFormatCommand(List<Fix> allFix) {
    final List<Range> ranges = getClangFormatRange(allFix);
    if (ranges.isEmpty()) {
      return "";
    }

    final StringBuilder sb = new StringBuilder("clang-format ");
    String separator = "";
    for (Range range : ranges) {
      // --lines 9:32 --lines 10:12
      sb.append(separator);
      sb.append(String.format(Locale.ROOT, "--lines %d:%d", range.getStart().getLine(),
          range.getEnd().getLine()));
      // The separator is empty for the first range, so no extra space follows the prefix.
      separator = " ";
    }

    return sb.toString();
  }

  /**
   * 是否有内容为clang-format的fixProperty.
   *
   * @param fix 一个Fix
   * @return fix的Format信息, 不包含时为空
   */
  public static Optional<Range> getClangFormatRange(Fix fix) {
    try {
      // Absent keys, null values unboxed into Position, or values of the wrong type surface as
      // these two exceptions and become an empty Optional.
      return Optional.of(getClangFormatRangeIgnoreException(fix));
    } catch (NullPointerException | ClassCastException e) {
      return Optional.empty();
    }
  }

  @SuppressWarnings("unchecked")
  private static Range getClangFormatRangeIgnoreException(Fix fix) throws NullPointerException,
      ClassCastException {
    PropertyBag propertyBag = fix.getProperties();
    Map<String, Integer> map = (
        (Map<String, Map<String, Integer>>) propertyBag.getAdditionalProperties()
            .get("clang-format")).get("region");

    return new Range(new Position(map.get("startLine"), map.get("startColumn")),
        new Position(map.get("endLine"), map.get("endColumn")));
  }


  /**
   * 多个fix的clang-format合并
   *
   * @param allFix 多个fix
   * @return 合并后的结果
   */
  public static List<Range> getClangFormatRange(Collection<Fix> allFix) {
    // Fixes without a usable region are dropped, and the merge then sorts the collected list in
    // place.
    final List<Range> ranges = allFix.stream().map(ClangFormatUtils::getClangFormatRange)
        .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());

    return CrossEngineUtils.mergeIntersectRange(ranges);
  }
}
