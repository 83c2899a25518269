/*
 * Holds C/C++-specific rule settings as static state on top of RuleOptions. Two coding-standard
 * flags and a translation-unit timeout are loaded lazily from global options on first use, while
 * the argument object and the thread limit are set explicitly by callers.
 */
package com.huawei.codebot.codeparsing.cxx;

import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.RuleOptions;

public class CXXRuleOptions extends RuleOptions {
  private static FixBotArguments fixBotArguments;
  private static boolean checkingC5 = false, checkingCPP5 = false, hasInit = false;
  private static Long translationUnitCreateTimeout = 10000L;
  private static int maxNumberThreads = -1;

  public static void initCXXOptions() {
    // Runs once per class load; each getter calls it, and the defaults passed are the current
    // field values, false and 10000.
    if (!hasInit) {
      hasInit = true;
      boolean value = getGlobalOptionAsBoolean("c_coding_standard_v5.0", checkingC5);
      checkingC5 = value;
      value = getGlobalOptionAsBoolean("cpp_coding_standard_v5.0", checkingCPP5);
      checkingCPP5 = value;
      String defaultTimeout = getGlobalOption("translation_unit_create_timeout", translationUnitCreateTimeout.toString());
      translationUnitCreateTimeout = Long.parseLong(defaultTimeout);
    }
  }
  public static void setFixBotArguments(FixBotArguments fixBotArgs) {
    fixBotArguments = fixBotArgs;
  }
  public static FixBotArguments getFixBotArguments() {
    return fixBotArguments;
  }

  public static boolean isCheckingC5() {
    initCXXOptions();
    return checkingC5;
  }

  public static boolean isCheckingCPP5() {
    initCXXOptions();
    return checkingCPP5;
  }
  public static Long getTranslationUintCreateTimeout() {
    initCXXOptions();
    return translationUnitCreateTimeout;
  }
  public static void setMaxNumberThreads(int max){
    maxNumberThreads = max;
  }

  public static int getMaxNumberThreads(){
    // Only a positive override wins; 0 or the initial -1 defer to the RuleOptions value.
    if (maxNumberThreads > 0)
      return maxNumberThreads;
    return RuleOptions.getMaxNumberThreads();
  }
}
