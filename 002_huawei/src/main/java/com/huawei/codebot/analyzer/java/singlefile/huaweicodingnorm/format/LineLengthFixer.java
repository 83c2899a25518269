/*
 * Flags each source line whose display width exceeds a configurable maximum, counting characters
 * up to 0xff as one column and all others as a configurable fractional width.
 * detectDefectsForFileModel walks the current file lines. isLineLengthOver exempts package and
 * import lines and comment lines holding '://' or 'command: '. getWordCount computes the width
 * using the value from getChineseCharacterLength.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 行宽/换行检查
 */
public class LineLengthFixer extends JavaGenericDefectFixer {
  private static final Logger log = LoggerFactory.getLogger(LineLengthFixer.class);

  /** 最大行长度 */
  private final int MAX_LINE_LENGTH = RuleOptions.getLocalOptionAsInteger(
      "LineLength", "maxLineLength", 120);

  /** 中文字符占位长度 */
  private final String CHINESE_CHARACTER_LENGTH = RuleOptions.getLocalOption(
      "LineLength", "cnCharLength", "1.5");

  @Override
  public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
    List<String> fileLines = getCurrentFileLines();
    // 1.check if the line length is over standard.
    for (int index = 0; index < fileLines.size(); index++) {
      String line = fileLines.get(index);
      if (this.isLineLengthOver(line)) {
        int lineNum = index + 1;
        int endColumn = line.length();
        // Columns run from 1 to the line's char count, so the whole line is marked.
        DefectInstance instance = createADummyDefectInstance(lineNum, 1, lineNum, endColumn);
        instance.setMessage("Each line has a maximum of " + MAX_LINE_LENGTH + " half-width characters.");
        this.saveDefectInstance(instance);
      }
    }
    return getCurrentFileDefectInstances();
  }

  /**
   * 判断行宽规则
   *
   * @param line the line to check
   * @return true if the line is longer than the maximum length
   */
  private boolean isLineLengthOver(String line) {
    String cleanLine = line.trim();
    if (cleanLine.startsWith("package ") || cleanLine.startsWith("import ")) {
      return false;
    }
    if ((cleanLine.startsWith("*") || cleanLine.startsWith("//")) &&
        (cleanLine.contains("://") || cleanLine.contains("command: "))) {
      return false;
    }
    // Width is measured on the untrimmed line, so indentation counts toward the limit.
    return getWordCount(line) > MAX_LINE_LENGTH;
  }

  /**
   * 获取行长度
   *
   * @param str the line text
   * @return the width of the line in half-width characters
   */
  private float getWordCount(String str) {
    float chineseCharacterLength = getChineseCharacterLength();
    float length = 0;
    for (int i = 0; i < str.length(); i++) {
      int ascii = str.charAt(i);
      // Every char above 0xff, not only Chinese, gets the configured width: 100 ASCII chars plus
      // 14 others at 1.5 give 121, over the default 120. A character outside the BMP is two chars
      // and is counted twice.
      if (ascii <= 0xff) {
        length++;
      } else {
        length += chineseCharacterLength;
      }
    }
    return length;
  }

  /**
   * 获取中文字符占位
   *
   * @return the width of one Chinese character
   */
  private float getChineseCharacterLength() {
    float length;
    try {
      length = Float.parseFloat(CHINESE_CHARACTER_LENGTH);
    } catch (NumberFormatException e) {
      log.error("浮点数格式化异常");
      // Falls back to the same 1.5 used as the option's default.
      length = 1.5f;
    }
    return length;
  }

  @Override
  public FixerInfo getFixerInfo() {
    if (this.fixerInfo == null) {
      FixerInfo fixerInfo = new FixerInfo();
      fixerInfo.type = DefectFixerType4Java.LINE_LENGTH;
      fixerInfo.description = DefectFixerType4Java.LINE_LENGTH.getDescription();
      this.fixerInfo = fixerInfo;
    }

    return this.fixerInfo;
  }
}
