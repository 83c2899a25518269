package com.huawei.fixbot.common.adapter;

import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;
import com.huawei.codecheck.ide.api.model.report.FixInfo;
import com.huawei.codecheck.ide.api.model.report.FixType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

public class DefectAdaptor {

  /**
   * Per-path cache of split file lines. Entries are never evicted, an entry is read again when the
   * file's modification time changes, and failed reads are not cached. The maps are plain HashMaps
   * with no synchronization.
   */
  private static final Map <String, List <String>> file2code = new HashMap <>();

  /**
   * Modification time of each file when its lines in file2code were read.
   */
  private static final Map <String, Long> file2time = new HashMap <>();

  /**
   * 获取行结束位置
   * support CRLF(\r\n), CR(\r) and LF(\n)
   * @param data bytes of file content
   * @param pos start position
   * @return end position
   */
  private static int getLineEndPos(byte[] data, int pos) {
    // Returns the index of the line's last byte, terminator included. A CRLF pair ends at the LF.
    // For "a\r\nb", start 0 gives 2, and start 3 gives 4 because an unterminated line ends at the
    // last byte.
    for (int i = pos; i < data.length; i++) {
      byte b = data[i];
      if (b == '\r') {
        // skip CR
        if (i >= data.length - 1) {
          // last byte
          return i;
        }

        byte nextb = data[i + 1];
        if (nextb == '\n') {
          // skip LF
          return i + 1;
        }
        return i;
      }

      if (b == '\n') {
        return i;
      }
    }

    return data.length - 1;
  }

  /**
   * 获取行内容.
   * includes end of line chars if present
   * @param data data
   * @param startPos start position
   * @param endPos end position
   * @return line content includes end of line chars.
   */
  private static String getLineContent(byte[] data, int startPos, int endPos) {
    final int len = endPos + 1 - startPos;
    if (len <= 0) {
      return null;
    }

    // Decodes with the platform default charset, so the line keeps its terminator and string
    // lengths count decoded chars.
    byte[] line = new byte[endPos + 1 - startPos];
    System.arraycopy(data, startPos, line, 0, endPos + 1- startPos);
    return new String(line);
  }

  /**
   * 将字节转换为行, CRLF(\r\n), CR(\r) and LF(\n).
   * @param data bytes of file content
   * @return lines
   */
  private static List<String> bytesToLines(byte[] data) {
    List<String> lines = new ArrayList <>();
    int startPos = 0;

    while (startPos < data.length) {
      // get end of line
      int endPos = getLineEndPos(data, startPos);
      if (endPos < 0) {
        break;
      }

      String line = getLineContent(data, startPos, endPos);
      if (line == null) {
        // unexpected error, return empty codes
        return new ArrayList <>();
      }
      lines.add(line);

      startPos = endPos + 1;
    }

    return lines;
  }

  /**
   *  读取文件代码，返回按行分隔后的文件代码.
   * @param filePath file path of code
   * @return lines
   */
  private static List<String> readFileCode(String filePath) {
    Path path = Paths.get(filePath);
    try {
      byte[] data = Files.readAllBytes(path);
      return bytesToLines(data);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * 获取文件代码，返回按行分隔后的文件代码.
   * @param filePath file path of code
   * @return lines
   */
  private static List<String> getFileCode(String filePath) {
    long modified = new File(filePath).lastModified();
    if (file2code.containsKey(filePath) && file2time.get(filePath) == modified) {
      return file2code.get(filePath);
    }

    List<String> fileCode = readFileCode(filePath);
    if (fileCode == null) {
      return new ArrayList <>();
    }
    file2code.put(filePath, fileCode);
    file2time.put(filePath, modified);
    return fileCode;
  }

  /**
   * 获取文件对应行的字符串长度。
   * @param filePath 文件路径
   * @param line 行号，从1开始
   * @return 字符串长度
   */
  private static int getLineLength(String filePath, int line) {
    if (line > 0) {
      List<String> lineCodes = getFileCode(filePath);
      if (lineCodes != null && lineCodes.size() >= line) {
        // The returned length includes the line terminator.
        return lineCodes.get(line - 1).length();
      }
    }

    return 0;
  }

  /**
   * 获取开始位置，行号从0开始。
   * @param defectInfo 缺陷信息
   * @return 开始位置
   */
  private static Position getStartPosition(BaseDefectInfo defectInfo) {
    // Defect rows and columns are 1-based, while LSP positions are 0-based. A column of 0 stays 0
    // and means the line start. Row 3, column 5 becomes (2, 4).
    final int startRow = defectInfo.getStartRowNumber();
    if (startRow <= 0) {
      return null;
    }

    int startCol = defectInfo.getStartColumnNumber();
    if (startCol > 0) {
      startCol -= 1;
    }

    return new Position(startRow - 1, startCol);
  }

  /**
   * 获取结束位置，行号、列号都从0开始。
   * @param defectInfo 缺陷信息
   * @return 结束位置
   */
  private static Position getEndPositionOfIdentifier(BaseDefectInfo defectInfo) {
    // With no end given, the end is inferred from the text at the start column. A whitespace run
    // ends at the first non-space, an identifier ends at its first non-identifier char, and any
    // other char ends at the next space or identifier char. For "  foo(x)" with column 3, the end
    // is (row, 5). Returns null if the column lies past the line.
    String path = defectInfo.getBuggyFilePath();

    final int startRow = defectInfo.getStartRowNumber() - 1;
    if (startRow < 0) {
      return null;
    }

    int startCol = defectInfo.getStartColumnNumber();
    if (startCol > 0) {
      startCol -= 1;
    }

    List<String> codeLines = getFileCode(path);

    if (codeLines != null && codeLines.size() > startRow) {
      String line = codeLines.get(startRow);
      if (line.length() <= startCol) {
        return null;
      }

      char firstChar = line.charAt(startCol);
      if (Character.isWhitespace(firstChar)) {
        // 如果以空字符开头，则找到第一个非空字符的位置
        for (int i = startCol + 1; i < line.length(); i++) {
          if (!Character.isWhitespace(line.charAt(i))) {
            return new Position(startRow, i);
          }
        }
      } else if (Character.isJavaIdentifierPart(firstChar)) {
        // 如果以有效标识符字符开头，则找到第一个非有效标识符字符的位置
        for (int i = startCol + 1; i < line.length(); i++) {
          if (!Character.isJavaIdentifierPart(line.charAt(i))) {
            return new Position(startRow, i);
          }
        }
      } else {
        // 如果以其他字符开头，则找到第一个空格或者有效标识符字符的位置
        for (int i = startCol + 1; i < line.length(); i++) {
          char ch = line.charAt(i);
          if (Character.isWhitespace(ch) || Character.isJavaIdentifierPart(ch)) {
            return new Position(startRow, i);
          }
        }
      }

      return new Position(startRow, line.length() - 1);
    }

    return null;
  }

  /**
   * 获取结束位置，行号、列号都从0开始。
   * @param defectInfo 缺陷信息
   * @return 结束位置
   */
  private static Position getEndPosition(BaseDefectInfo defectInfo) {
    // An end row of 0 means the checker gave no end position.
    if (defectInfo.getEndRowNumber() == 0) {
      return getEndPositionOfIdentifier(defectInfo);
    }

    final int endCol = defectInfo.getEndColumnNumber();
    return new Position(defectInfo.getEndRowNumber() - 1, endCol > 0 ? endCol - 1 : endCol);
  }

  /**
   * 获取缺陷source code range。
   * 0 row与0 column都是合法的，0 column代表line start position.
   * @param defectInfo 缺陷信息
   */
  private static Range getSourceRange(BaseDefectInfo defectInfo) {
    // Null when the start row is 0 or below, or when the end cannot be derived.
    Position startPos = getStartPosition(defectInfo);
    if (startPos == null) {
      return null;
    }

    Position endPos = getEndPosition(defectInfo);
    if (endPos == null) {
      return null;
    }
    return new Range(startPos, endPos);
  }

  /**
   * 获取缺陷修复建议的source code range。
   * @param fixInfo 缺陷信息
   */
  private static Range getSourceRange(FixInfo fixInfo) {
    int startLine = fixInfo.getStartRowNumber();
    int startCol = fixInfo.getStartColumnNumber();
    startCol = startCol > 0 ? startCol - 1 : startCol;

    // DELETE covers from the start column through the line terminator. ADD is zero-width. MODIFIED
    // runs to just before the terminator, so "ab\r\n" gives an end column of 2. Any other type
    // yields null.
    if (fixInfo.getType() == FixType.DELETE) {
      // 删除至下一行的开始
      return new Range(new Position(startLine - 1, startCol), new Position(startLine, 0));
    }

    if (fixInfo.getType() == FixType.ADD) {
      // 新增修复，开始列和结束列是一致的
      return new Range(new Position(startLine - 1, startCol), new Position(startLine - 1, startCol));
    }

    if (fixInfo.getType() == FixType.MODIFIED) {
      int endCol = 0;
      // If the row is outside the file, the end column stays 0.
      if (startLine > 0 && startLine <= getFileCode(fixInfo.getFilePath()).size()) {
        String lineContent = getFileCode(fixInfo.getFilePath()).get(startLine - 1);
        int lineLength = lineContent.length();
        if (lineContent.endsWith("\r\n")) {
          endCol = lineLength - 2;
        } else if (lineContent.endsWith("\r") || lineContent.endsWith("\n")) {
          endCol = lineLength - 1;
        } else {
          endCol = lineLength;
        }
      }

      return new Range(new Position(startLine - 1, startCol), new Position(startLine - 1, endCol));
    }

    return null;
  }

  /**
   * With no path or no range, this returns a bare Diagnostic with no range or message.
   */
  public static Diagnostic defectToDiagnostic(BaseDefectInfo defectInfo) {
    Diagnostic diagnostic = new Diagnostic();

    // 缺陷信息没有文件路径时返回空的诊断
    if (defectInfo.getBuggyFilePath() == null) {
      return diagnostic;
    }

    Range range = getSourceRange(defectInfo);
    if (range == null) {
      return diagnostic;
    }

    diagnostic.setSource("CodeCheck");
    diagnostic.setRange(range);
    diagnostic.setSeverity(DiagnosticSeverity.Warning);
    diagnostic.setCode(defectInfo.getDefectType());
    diagnostic.setMessage("[" + defectInfo.getDefectType() + "] " + defectInfo.getDescription());
    return diagnostic;
  }

  /**
   * 获取缺陷修复代码的整体描述。
   * 如果任一修复的描述为空或者各描述不一致，则说明整体描述缺失。
   * @param fixInfoList 缺陷修复代码列表
   */
  public static String getFixCodeDescription(List<FixInfo> fixInfoList) {
    // All descriptions must be non-null and equal. An empty list gives null.
    String desc = null;
    for (FixInfo fixInfo : fixInfoList) {
      if (fixInfo.getDesc() == null) {
        return null;
      }

      if (desc == null) {
        desc = fixInfo.getDesc();
      } else if (!desc.equals(fixInfo.getDesc())) {
        //各修复的描述不一致，说明缺少整体描述
        return null;
      }
    }

    //各修复的描述一致，返回该描述
    return desc;
  }

  /**
   * 将缺陷修复代码转换为LSP TextEdit。
   * @param fixInfo 缺陷修复代码
   */
  public static TextEdit defectFixToTextEdit(FixInfo fixInfo) {
    Range range = getSourceRange(fixInfo);
    if (range != null) {
      // 如果修复代码为null，则使用空字符串
      String fixCode = fixInfo.getAfterFixCode();
      // A null fix code becomes empty text, which makes the edit a pure removal of the range.
      fixCode = (fixCode == null) ? "" : fixCode;
      return new TextEdit(range, fixCode);
    }

    return null;
  }
}
