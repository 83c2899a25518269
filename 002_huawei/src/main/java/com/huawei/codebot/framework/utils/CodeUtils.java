package com.huawei.codebot.framework.utils;

import com.huawei.codebot.utils.StringUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码特殊处理的工具类
 */
public class CodeUtils {
  private static final Logger logger = LoggerFactory.getLogger(CodeUtils.class);

  /**
   * These five lines go before the content in
   * readStringWithConditionalCompilationCommentedWithOutMacro, so original line k becomes output
   * line k + 5.
   */
  private static final List<String> PREFIX_FOR_FILE =
      Arrays.asList("#define OUT", "#define IN", "#define INOUT", "#define CONST", "#define OPTIONAL");
  private static final String REGEX_FOR_COMMENTS = "//.*|/\\*.*?\\*/"; // 匹配注释的正则表达式

  /**
   * 删除行内代码中的字符串内容，只保留引号
   * 
   * @param lineCode 比如 if (StringUtils.isAllEmpty("a", " ")) {
   */
  public static String removeStrLiteralOfLineCode(String lineCode, StringBuilder qutoMaksMatch) {
    // Every quote that is kept is also appended to the caller's builder, and a character counts as
    // literal content while either quote count in that builder is odd. The builder carries over
    // between calls. Example: f("ab", x) becomes f("", x).
    if (lineCode == null || lineCode.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    boolean isString = false;
    boolean isChar = false;
    char[] charArray = lineCode.toCharArray();
    for (int idx = 0; idx < charArray.length; idx++) {
      char c = charArray[idx];
      if (c == '"') {
        if (idx == 0) {
          // 首字母如果是双引号，直接加上
          sb.append(c);
          qutoMaksMatch.append("\"");
        } else {
          // 注意转义字符，如果前一个字符是 \ 则说明不是字符串结束
          if (charArray[idx - 1] != '\\') {
            sb.append(c);
            qutoMaksMatch.append("\"");
          }
        }
      } else if (c == '\'') {
        // A single quote is kept only when another single quote sits two positions away, as in
        // 'a'. Longer forms such as an escape sequence are not paired.
        boolean isValidSingleQuote = false;

        if (idx - 2 >= 0) {
          char preChar = charArray[idx - 2];
          if (preChar == '\'') {
            // 往前第二个字符是单引号，说明是字符的结束引号
            isValidSingleQuote = true;
          }
        }

        if (idx + 2 < charArray.length) {
          char preChar = charArray[idx + 2];
          if (preChar == '\'') {
            // 往后第二个字符是单引号，说明是字符的开始引号
            isValidSingleQuote = true;
          }
        }

        //  如果isValidSingleQuote为false，说明为单独的'，无需进行配对，需要跳过
        if (isValidSingleQuote) {
          qutoMaksMatch.append("'");
          sb.append(c);
        }

      } else {
        // Parity is counted again from the whole builder for each character, so a character is
        // kept only when both quote counts are even.
        isString = isStringOrCharContent(qutoMaksMatch.toString(), '\"');
        isChar = isStringOrCharContent(qutoMaksMatch.toString(), '\'');
        if (!isString && !isChar) {
          sb.append(c);
        }
      }
    }

    return sb.toString();
  }

  private static boolean isStringOrCharContent(String qutoMarkMatchStr, char qutoMark) {
    int qutoMarkCnt = 0;
    char[] charArray = qutoMarkMatchStr.toCharArray();
    for (int idx = 0; idx < charArray.length; idx++) {
      if (charArray[idx] == qutoMark) {
        qutoMarkCnt++;
      }
    }

    boolean isStr;
    // An odd count means an opening quote has not been closed yet.
    if (qutoMarkCnt % 2 == 0) {
      isStr = false;
    } else {
      isStr = true;
    }
    return isStr;
  }

  /**
   * 把文件里面的注释部分替换为新的字符串
   */
  public static String changeComment(String lineCode, String replacement) {
    if (lineCode == null || lineCode.isEmpty()) {
      return "";
    }
    String value = lineCode.replaceAll("//.*$", replacement);
    value = value.replaceAll("/\\*.*?\\*/", replacement);
    return value;
  }

  /**
   * 把注释部分去掉
   */
  public static String removeComment(String lineCode) {
    if (lineCode == null || lineCode.isEmpty()) {
      return "";
    }
    // Same two steps as changeComment, with the comment text deleted.
    String value = lineCode.replaceAll("//.*", "");
    value = value.replaceAll("/\\*.*?\\*/", "");
    return value;
  }

  public static String replaceCommentWithSameLengthSpace(String code) {
    if (code == null || code.isEmpty()) {
      return "";
    }
    String processedCode = code;
    Pattern pattern = Pattern.compile(REGEX_FOR_COMMENTS);
    Matcher matcher = pattern.matcher(code);
    // The comment is replaced with spaces of equal length so that columns after it keep their
    // positions. String.replace swaps every occurrence of the matched text in the line, not only
    // the matched one.
    while (matcher.find()) {
      int commentLen = matcher.group(0).length();
      String strToReplace = new String(new char[commentLen]).replace("\0", " ");
      processedCode = processedCode.replace(matcher.group(0), strToReplace);
    }
    return processedCode;
  }

  /**
   * 把行内代码中的字符串变为空字符串
   * 
   * @param lineCode 比如 AAA(name, "   ++   ++   ", 5);
   */
  public static String removeStrLiteral(String lineCode) {
    // An empty target drops the characters between the quotes and keeps the quotes, e.g. AAA(name,
    // "  ++  ", 5) becomes AAA(name, "", 5).
    return replaceStrLiteral(lineCode, "");
  }

  /**
   * 把行内代码中的字符串变为相同长度的其他字符串
   */
  public static String replaceStrLiteralKeepSameLength(String lineCode, String targetChar) {
    // The result keeps the input length only when targetChar is exactly one character, since one
    // copy replaces each content character.
    return replaceStrLiteral(lineCode, targetChar);
  }

  private static String replaceStrLiteral(String lineCode, String targetChar) {
    if (lineCode == null || lineCode.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    boolean isString = false;
    boolean isChar = false;
    char[] charArray = lineCode.toCharArray();
    // Counts the run of backslashes just before the current character, so the code can tell
    // whether a quote is escaped.
    int continuousBackslashCount = 0; // 前面连续的反斜杠数量

    for (int idx = 0; idx < charArray.length; idx++) {
      char c = charArray[idx];

      int prevBackslashCount;
      // For a backslash, prevBackslashCount leaves out the current one. For any other character it
      // captures the finished run, and the counter is then reset.
      if (c == '\\') {
        continuousBackslashCount++;
        prevBackslashCount = continuousBackslashCount - 1; // 前面连续的反斜杠数量
      } else {
        prevBackslashCount = Math.max(continuousBackslashCount, 0); // 前面连续的反斜杠数量
        continuousBackslashCount = 0;
      }

      if (c == '"') {
        // A quote at position 0 always opens a literal.
        if (idx == 0) {
          isString = true;
          sb.append(c);
        } else {
          // A double quote inside a char literal, as in '"', is content and gets replaced.
          if (isChar) {
            sb.append(targetChar);
          } else {
            // Example: in "a\"b" the middle quote has one backslash before it, which is odd, so it
            // is replaced and the literal stays open. In "\\" the closing quote has two, which is
            // even, so it closes the literal.
            isString = append(prevBackslashCount, isString, sb, c, targetChar);
          }
        }
      } else if (c == '\'') {
        if (idx == 0) {
          isChar = true;
          sb.append(c);
        } else {
          if (isString) {
            sb.append(targetChar);
          } else {
            isChar = append(prevBackslashCount, isChar, sb, c, targetChar);
          }
        }
      } else {
        if (isString || isChar) {
          sb.append(targetChar);
        } else {
          sb.append(c);
        }
      }
    }

    return sb.toString();
  }

  /**
   * @return the toggled flag if the quote is not escaped, otherwise the unchanged flag
   */
  private static boolean append(int prevBackslashCount, boolean flag, StringBuilder sb, char ch, String targetChar) {
    // An even number of preceding backslashes means the quote is not escaped, so it opens or
    // closes a literal and is kept as is.
    if (prevBackslashCount % 2 == 0) {
      flag = !flag;
      sb.append(ch);
    } else {
      sb.append(targetChar);
    }
    return flag;
  }

  /**
   * 按换行符切割文本，并去掉每行末尾的\r
   *
   * @param inputString inputString
   * @return lines
   */
  public static String[] getLinesArray(String inputString) {
    // The \r bytes are stripped only when the text has at least one \r\n; otherwise a lone \r
    // stays in its line. The limit of -1 keeps trailing empty strings, so "a\n" gives ["a", ""].
    if (inputString.contains("\r\n")) {
      String[] rnLines = inputString.split("\n", -1);
      // 判断每行是否以\r结尾来将其去除掉
      int size = rnLines.length;
      for (int i = 0; i < size; i++) {
        if (rnLines[i].endsWith("\r")) {
          rnLines[i] = rnLines[i].substring(0, rnLines[i].length() - 1);
        }
      }
      return rnLines;
    } else {
      return inputString.split("\n", -1);
    }
  }

  public static String readFileToStringWithConditionalCompilationCommentedWithOutMacro(String filePath)
      throws Exception {
    if (StringUtils.isBlank(filePath)) {
      return "";
    }

    // The charset comes from FileEncodingUtil's detection, which falls back to GBK.
    String encoding = FileEncodingUtil.getEncoding(new File(filePath));
    byte[] bytes = Files.readAllBytes(Paths.get(filePath)); // 这种方式读的文件可以获取文件正确的换行符
    String content = new String(bytes, encoding);
    return readStringWithConditionalCompilationCommentedWithOutMacro(content);
  }

  /**
   * 处理文本：注释掉条件编译的开始行、分支行和结束行，去掉行尾的续行符，并在开头加入#define OUT等语句，保证符号能被识别。
   *
   * @param code 待解析文本
   * @return 转义结果，每一行后面追加换行符，包括最后一行
   */
  public static String readStringWithConditionalCompilationCommentedWithOutMacro(String code) {
    // Blank input, including input of only whitespace, returns "" without the prefix lines.
    if (StringUtils.isBlank(code)) {
      logger.warn("file content to be read is null in readStringWithConditionalCompilationCommentedWithOutMacro method");
      return "";
    }

    StringBuilder fileData = new StringBuilder(code.length());
    // Every \r is removed, not only those at line ends. split without a limit then drops trailing
    // empty lines.
    code = code.replace("\r", ""); // 删除可能的\r
    String[] list = code.split("\n");

    // 需要在新文件前面加入新的明确的一些语句
    PREFIX_FOR_FILE.forEach(prefix -> fileData.append(prefix).append("\n"));

    // 处理每行
    String lineContentTrim = "";
    for (String lineContent : list) {
      // 去掉BOM字符
      if (lineContent.startsWith("\ufeff")) {
        lineContent = lineContent.replace("\ufeff", "");
      }
      lineContentTrim = lineContent.trim();

      // 开始行、分支行和结束行注释掉
      if (lineContentTrim.startsWith("#if") || lineContentTrim.startsWith("#endif")
          || lineContentTrim.startsWith("#else") || lineContentTrim.startsWith("#elif")) {
        // Covers #if, #ifdef, #ifndef, #else, #elif and #endif. Indentation is lost because the
        // trimmed text is used.
        lineContent = "//" + lineContentTrim;
      }

      // 去掉行尾的续行符\
      if (lineContent.endsWith("\\") && !lineContent.endsWith("*\\")) {
        lineContent = lineContent.substring(0, lineContent.length() - 1);
      }

      fileData.append(lineContent).append("\n"); // 每行后面加上换行符
    }
    return fileData.toString();
  }

  public static int getLengthOfPrefix4File() {
    return PREFIX_FOR_FILE.size();
  }

  /**
   * 将代码行尾的\和空格替换为指定的内容
   */
  public static String replaceCodeLineTailWithTargetStr(String codeLine, String targetTailStr) {
    // Example: "foo \\ " with target ";" gives "foo;". A line made only of spaces and backslashes
    // leaves i at -1, so the result is the target alone.
    char[] codeChars = codeLine.toCharArray();
    int i;
    for (i = codeChars.length - 1; i >= 0; i--) {
      char curChar = codeChars[i];
      if (curChar != '\\' && curChar != ' ') {
        break;
      }
    }

    String subStr = codeLine.substring(0, i + 1);
    return subStr + targetTailStr;
  }

  /**
   * 获取code行的缩进量
   *
   * @param codeLine codeLine
   * @return cnt缩进量
   */
  public static int getCodeLineIndent(String codeLine) {
    // A tab and a space each count as one, so the result is a character count, not a column width.
    int cnt = 0;
    for (int i = 0; i < codeLine.toCharArray().length; i++) {
      char curChar = codeLine.toCharArray()[i];
      if (curChar == ' ' || curChar == '\t') {
        cnt++;
      } else {
        break;
      }
    }
    return cnt;
  }

  // 将条件编译语句去掉注释
  public static String restoreConditionPreCompileStmt(String line) {
    // Removes only the first two slashes, so "//#if X" becomes "#if X" and "////#if X" becomes
    // "//#if X", undoing one level of the commenting done above.
    String[] conditionalCompilationPrefixes =
        new String[] {"//#if", "//#endif", "//#elif", "//#else", "////#if", "////#endif", "////#elif", "////#else"};
    if (StringUtil.startsWith(line, conditionalCompilationPrefixes)) {
      line = line.substring(2);
    }
    return line;
  }
}
