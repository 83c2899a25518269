/*
 * Builds a fixed directory layout for the code-check tool under the user's home folder. The layout
 * is a `.codeElves/.codecheck` root with temp, output, tools, config, compile and resources/config
 * subfolders. It also holds the names of the format-rule JSON files and a few fixed labels. All
 * paths are computed once, when the class is first loaded, and joined with the platform's path
 * separator.
 */
package com.huawei.fixbot.common.constant;

import java.io.File;

public class EnvConstants {
    /**
     * The constructor always throws, so the class cannot be instantiated and its members are
     * reached only statically.
     */
    private EnvConstants() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * `user.home` is read once during class initialization, so changing that property afterwards
     * does not move any of these paths.
     */
    public static final String CODE_ELF_HOME = System.getProperties().getProperty("user.home") + File.separator
        + ".codeElves";
    public static final String CODE_CHECK_HOME_PATH = CODE_ELF_HOME + File.separator + ".codecheck";
    public static final String CODE_CHECK_TEMP_DIR = CODE_CHECK_HOME_PATH + File.separator + "temp";
    public static final String CODE_CHECK_OUTPUT_DIR = CODE_CHECK_HOME_PATH + File.separator + "output";
    public static final String CODE_CHECK_TOOLS_DIR = CODE_CHECK_HOME_PATH + File.separator + "tools";
    /**
     * This path nests under the same tools folder as `CODE_CHECK_TOOLS_DIR`, ending in
     * `tools/clangtidy/clangtidyConfig/template`.
     */
    public static final String CODE_CHECK_CLANG_FORMATE_DIR = CODE_CHECK_HOME_PATH + File.separator + "tools"
        + File.separator + "clangtidy" + File.separator + "clangtidyConfig" + File.separator + "template";
    public static final String WHITE_TIGER_CONFIG = CODE_CHECK_HOME_PATH + File.separator + "config";
    public static final String COMPILE_DATA_BASE_DIR = CODE_CHECK_HOME_PATH + File.separator + "compile";
    public static final String USER_FIXBOT_DIR = CODE_CHECK_HOME_PATH + File.separator + "resources" + File.separator
        + "config";
    public static final String[] CDT_FIX_BOT_JSON_ARRAY = {
        "base-standard.json",
        "C_RULE_ID_COMMENT_LOCATION-standard.json",
        "C_RULE_ID_FILE_HEAD_COMMENT-standard.json",
        "C_RULE_ID_INDENT_CHECK-standard.json",
        "cxx-one-click-format-standard.json",
        "kernel-one-click-format-standard.json",
    };

    public static final String WIP = "WIP";
    public static final String CODE_CHECK_SOURCE_NAME = "CodeCheck";
    public static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";
}
