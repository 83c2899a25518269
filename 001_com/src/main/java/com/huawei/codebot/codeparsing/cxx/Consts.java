/*
 * Holds a single version string constant for the C/C++ parsing code.
 */
package com.huawei.codebot.codeparsing.cxx;

public class Consts {
  public static final String VERSION =  "3.6.6.1";
}
