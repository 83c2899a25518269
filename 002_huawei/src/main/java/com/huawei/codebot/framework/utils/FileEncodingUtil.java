/*
 * Guesses a file's charset. It first checks the opening bytes for a byte order mark. Failing that,
 * it checks whether the first multi-byte sequence is valid UTF-8, and otherwise answers GBK. The
 * file version finds the first high byte, collects six bytes from there and passes them to the
 * byte-array version, which runs isUTF8ChineseBytes.
 */
package com.huawei.codebot.framework.utils;

import java.io.File;
import java.io.FileInputStream;

/**
 * 判断文件的编码类型。 原理：先检查文件头部的 BOM，再检查第一个非 ASCII 字节开始的字节序列是否符合 UTF-8，
 * 如果都不是则认为文件的编码类型为 GBK
 */
public class FileEncodingUtil {
  // 默认编码
  public static final String DEFAULT_ENCODING = "GBK";

  public static String getEncoding(File file) throws Exception {
    try (FileInputStream in = new FileInputStream(file)) {
      // Reads the file in 1024-byte chunks. The buffer is reused, so after the loop it holds the
      // chunk where the high byte was found.
      byte[] bytes = new byte[1024];
      int readLen = 0;
      int index = -1;
      boolean first = true;

      while ((readLen = in.read(bytes)) > 0) {
        if (first) {
          first = false;
          // Only the first chunk is checked for a byte order mark.
          String ret = getEncodingByBom(bytes);
          if (ret != null) {
            return ret;
          }
        }

        for (int i = 0; i < readLen; ++i) {
          // 找到第一个小于 -1 的字节（非 ASCII 字节）
          if (bytes[i] < -1) {
            index = i;
            break;
          }
        }

        if (index > -1) {
          break;
        }
      }

      if (index <= -1) {
        return DEFAULT_ENCODING; // 此时文件编码默认为 GBK
      }

      byte[] checkBytes = new byte[6];
      // 剩余字节不足 6 个时从流中补读
      int count = readLen - index;
      // When the high byte lies within six bytes of the chunk's end, the rest is read from the
      // stream into checkBytes. Positions it does not fill stay zero.
      if (count < checkBytes.length) {
        for (int i = 0; i < count; ++i) {
          checkBytes[i] = bytes[index + i];
        }
        in.read(checkBytes, count, checkBytes.length - count);
      } else {
        for (int i = 0; i < checkBytes.length; ++i) {
          checkBytes[i] = bytes[index + i];
        }
      }

      // The BOM check is off here because the bytes start at the high byte, not at the start of
      // the file.
      return getEncoding(checkBytes, false); // 判断是否为 UTF-8
    }
  }

  /**
   * 判断 byte 数组的编码类型
   *
   * @param bytes 待判断字节数组
   * @param checkBom 是否检查字节数组开头是否存在 BOM(字节顺序标记)
   * @return 字节数组的编码类型
   */
  public static String getEncoding(byte[] bytes, boolean checkBom) {
    if (checkBom) {
      String reVal = getEncodingByBom(bytes);
      if (reVal != null) {
        return reVal;
      }
    }

    if (isUTF8ChineseBytes(bytes)) {
      return "UTF-8";
    }

    return DEFAULT_ENCODING;
  }

  public static String getEncodingByBom(byte[] bytes) {
    if (bytes != null && bytes.length >= 3) {
      // The first three bytes are compared with fixed patterns, each mapped to a charset name.
      // Fewer than three bytes or no match gives null.
      if (bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65) {
        return "UTF-8";
      } else if (bytes[0] == -2 && bytes[1] == -1 && bytes[2] == 0) {
        return "UTF-16BE";
      } else if (bytes[0] == -1 && bytes[1] == -2 && bytes[2] == 97) {
        return "UTF-16LE";
      } else {
        return bytes[0] == -1 && bytes[1] == -2 && bytes[2] == 65 ? "UNICODE" : null;
      }
    } else {
      return null;
    }
  }

  public static boolean isUTF8ChineseBytes(byte[] bytes) {
    boolean findUTF8ChineseChar = false;
    // Expected length of the current multi-byte character; 1 means the next byte starts a new
    // character.
    int charByteCount = 1; // 中文字符的字节长度

    for (byte b : bytes) {
      if (charByteCount == 1) {
        // ASCII 字符判断
        if (!findUTF8ChineseChar) {
          // 存在< 0 的值才有可能是中文。如果非 < 0 的值则继续
          if (b < 0 || b >= 128) {
            // 最高位为 1，说明是多字节字符的首字节
            findUTF8ChineseChar = true;
            // The shift drops the top bit, and each further leading 1 bit adds one to the length.
            // Example: the first byte 11100100 has three leading ones, so it gives a length of 3
            // and two continuation bytes are expected.
            b <<= 1; // 去除最高位

            // 此处只是判断后面是否有连续的 1。连续 1 代表汉字占了多少个字节。
            while ((b & 128) != 0) {
              charByteCount++;
              b <<= 1;
            }

            // A first byte of the form 10xxxxxx is a continuation byte, not a start byte.
            if (charByteCount == 1) {
              // 以 10 开头，不是合法的首字节
              return false;
            }

            if (charByteCount > 6) {
              // 首字节最多表示 6 个字节
              return false;
            }
          }
        } else {
          // 已找到完整的多字节字符
          return true;
        }
      } else {
        // 多字节，则继续判断下一个字节
        // 判断其余字节是否满足中文字符的标准，并把总的字节数减 1
        if ((b & 192) != 128) {
          return false;
        }
        // 该字节只用到后 6 位数据，对整体字节数减 1
        charByteCount--;
      }
    }

    // Data that ends in the middle of a character fails. An array with no high byte at all ends
    // with length 1 and passes.
    if (charByteCount > 1) {
      return false;
    }

    return true;
  }
}
