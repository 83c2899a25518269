/*
 * Constants shared by the analyzers: file extensions grouped by language, folder names ignored by
 * default, C/C++ type names, caller type names with matching numeric call modes, and batch size
 * limits.
 */
package com.huawei.codebot.framework.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 分析器使用到的常量
 */
public class AnalyzerConst {
  // 需要关注的python文件后缀
  public static final String[] FOCUSED_FILE_EXTENSIONS_PY = {"py"};

  // 需要关注的c/c++文件后缀
  public static final String[] FOCUSED_FILE_EXTENSIONS_CXX = {"c", "cc", "cpp", "cxx", "cp", "c++", "inc", "inl", "hh",
      "hpp", "hxx", "h++", "h"};

  // 需要关注的go文件后缀
  public static final String[] FOCUSED_FILE_EXTENSIONS_GO = {"go"};

  // 需要关注的java文件后缀.
  public static final String[] FOCUSED_FILE_EXTENSIONS_JAVA = {"java"};

  // 默认的忽略列表
  public static final List<String> DEFAULT_IGNORELIST =
      Collections.unmodifiableList(Arrays.asList(".git", ".svn", ".mm", ".repo"));

  // 有符号整数c++类型名
  public static final String[] SIGNED_INT_TYPES = {"int", "short", "long long", "long", "char"};

  // c++数据类型
  public static final String[] VARIABLE_TYPES =
      {"bool", "char", "int", "float", "double", "void", "wchar_t"};

  /**
   * The three caller type strings pair up with the CALL_MODE values below: cli with 0, codecheck
   * with 1 and ide with 2.
   */
  public static final String CALLER_TYPE_CLI = "cli";

  public static final String CALLER_TYPE_CODECHECK = "codecheck";

  public static final String CALLER_TYPE_IDE = "ide";

  public static final int CALL_MODE_CLI = 0;

  public static final int CALL_MODE_CODECHECK = 1;

  public static final int CALL_MODE_IDE = 2;

  public static final int BATCHLY_RUN_CHECKSTYLECHECKER_COUNT = 20; /* 单次批量check的上限 */

  /**
   * Same limit of 20 as the constant above, held as a boxed Integer.
   */
  public static final Integer BATCHLY_RUN_JAVA_HUAWEI_FORMAT_COUNT = 20;
}
