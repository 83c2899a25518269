package com.huawei.fixbot.common.constant;

import java.io.File;

/**
 * environment constants
 */
public class EnvConstants {
  /**
   * Throws even when the constructor is reached through reflection, so no instance ever exists.
   */
  private EnvConstants() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Resolved once at class load, e.g. user.home /home/u gives /home/u/.codeElves. Static fields
   * initialize in textual order, so it must stay above the paths built from it.
   */
  public static final String CODE_ELF_HOME =
      System.getProperties().getProperty("user.home") + File.separator + ".codeElves";

  // CodeCheck home path
  public static final String CODE_CHECK_HOME_PATH =
      CODE_ELF_HOME + File.separator + ".codecheck";

  // CodeCheck temp path
  public static final String CODE_CHECK_TEMP_DIR =
      CODE_CHECK_HOME_PATH + File.separator + "temp";

  // CodeCheck output path
  public static final String CODE_CHECK_OUTPUT_DIR =
      CODE_CHECK_HOME_PATH + File.separator + "output";

  // CodeCheck source name
  public static final String CODE_CHECK_SOURCE_NAME = "CodeCheck";

  // codeCheck tools dir
  public static final String CODE_CHECK_TOOLS_DIR = CODE_CHECK_HOME_PATH + File.separator + "tools";

  // white tiger config files dir
  public static final String WHITE_TIGER_CONFIG = CODE_CHECK_HOME_PATH + File.separator + "config";

  // clang tidy compile database dir
  public static final String CLANG_TIDY_COMPILE_DATA_BASE_DIR = CODE_CHECK_HOME_PATH +
      File.separator + "compile";

  // user config json dir
  public static final String USER_FIXBOT_DIR = CODE_CHECK_HOME_PATH + File.separator + "resources" +
      File.separator + "config";

  // cdt fixbot json
  public static final String[] CDT_FIX_BOT_JSON_ARRAY = new String[] {
      "base-standard.json", "C_RULE_ID_COMMENT_LOCATION-standard.json",
      "C_RULE_ID_FILE_HEAD_COMMENT-standard.json", "C_RULE_ID_INDENT_CHECK-standard.json",
      "cxx-one-click-format-standard.json", "kernel-one-click-format-standard.json"
  };

  /**
   * Plain string constant, not a path.
   */
  public static final String WIP = "WIP";
}
