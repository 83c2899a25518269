/*
 * Lists each command-line option the parser accepts, with its bare name, argparse4j action,
 * default value and help text. AbstractArgParser registers all constants with the parser through
 * getOptWithPrefix and looks up parsed values with getOptLower, so those two methods must stay
 * consistent with how argparse4j names its destinations. Options with no action take a single
 * value. storeTrue options are flags, append options collect repeats into a list, and both version
 * constants use the version action.
 */
package com.huawei.codebot.dispatcher.entry.argparser;

import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentAction;

/**
 * argument options
 */
public enum FixBotOptions {
    // 1.meta public info
    VERSION_SHORT("v", Arguments.version(), null, "version of fixbotengine"),
    /**
     * Both version spellings are also checked directly by AbstractArgParser when one of them is
     * the only argument.
     */
    VERSION("version", Arguments.version(), null, "version of fixbotengine"),
    /**
     * The default "cli" is used when -caller is absent; FixBotArguments decides from this value
     * which options are critical.
     */
    CALLER("caller", null, "cli", "name of the client that call FixBotEngine. Value list: codecheck/cli/ide's name"),

    // 2.files that will be checked/fixed
    FILES_TO_CHECK("filestocheck", null, null, "the absolute paths of file/folder which need check/fix, seperated by ,"),
    /**
     * Takes precedence over -filestocheck, -checklistfile and the repo path when the parser picks
     * the files to check.
     */
    INCLUDE_PATHS("includepaths", null, null, "the absolute paths of file/folder which in whitelist need to check/fix, separated by ,"),
    EXCLUDE("exclude", null, null, "the file/folder not to check/fix support with regex"),

    // 3.modification mode
    ONLY_CHECK("onlycheck", Arguments.storeTrue(), null, "when onlycheck is true, only check; otherwize check&fix"),
    /**
     * storeTrue makes this a flag that takes no value: present means true, absent means false.
     */
    OUTPUT_SARIF_FORMAT("outputsarifformat", Arguments.storeTrue(), null, "when outputsarifformat is true, output sarif format; otherwize output baseDefectInfo array"),

    // 4.rules that will take effect
    RULE_SET("ruleset", null, null, "rulenames seperated by ',' like NotNegativeBoolean,MaxLineLength, while muiltiple rules only supported in codecheck mode"),
    // 4.1.special rule config
    OUTPUT_PATH("outputpath", null, null, "file path of output files for codecheck2.0 platform"),
    CHECK_WITH_EDKII("checkWithEDKII", Arguments.storeTrue(), null, "EDKII will be enabled for the check, cxx only"),
    /**
     * append collects each occurrence, so "-excludedpath a -excludedpath b" gives the list [a, b].
     */
    EXCLUDED_PATH("excludedpath", Arguments.append(), null, "path to directory to be ignored"),
    CHECK_LIST_FILE("checklistfile", null, null, "list of files to check"),
    CONFIG_FILE("configfile", null, null, "file of parameter settings"),

    // 5.dependency, not-codecheck scenarios
    USER_DOMAIN_ID("userdomainid", null, null, "user number for ide"),
    REPO_ID("repoid", null, null, "ID of repository under fixbot_dir, like 'test1101'"),
    FIXBOT_DIR("fixbotdir", null, null, "the dir of .fixbot, which user can specify."),
    /**
     * The hyphen makes its parsed key "repo_path", as getOptLower yields.
     */
    REPO_PATH("repo-path", null, null, "the absolute directory that user's source base dir."),

    // 5.1.clang support
    CLANG_SCAN_PATHS("scanpaths", Arguments.append(), null, "relative directory which specify scan target folder by clang"),
    CLANG_WARNING_FILTER_PATHS("warningfilterpaths", Arguments.append(), null, "relative directory which filter warnings by clang"),
    CLANG_BUILD_PATH("buildpath", null, null, "cxx only, absolute path used to read a compile command database."),
    FIXED_FILE_PATH("fixedfilepath", null, null, "the absolute directory that stores fixed files, only in cli and ide mode"),
    PYTHON_STYLE_OPTIONS("pythonstyleoptions", null, null, "extra options that can be specified for python style"),
    //ide options: only for IDE mode
    CODE_RANGE("code-range", null, null, "ide plugin mode only. the start line and end line of code snippet, splited by :"),
    // OneClickFormat options: only for OneClickFormat mode
    COPY_AND_FIX_FLAG_FOR_ONE_CLICK("copyandfixflagforoneclick", Arguments.storeTrue(), null, " flag for one-click-format only. if false, fix source files directly, otherwize make copy of filestocheck and modify the copied files."),

    // 6.Performance options
    THREAD_NUM("threadnum", null, "10", "size of thread pool");

    private final String option;
    private final String help;
    private final String defaultValue;
    /**
     * Null for constants that use argparse4j's default store action.
     */
    private final ArgumentAction action;

    /**
     * Parameters come in the order name, action, default, help, which differs from the field
     * order.
     */
    FixBotOptions(String option, ArgumentAction action, String defaultValue, String help) {
        this.option = option;
        this.help = help;
        this.action = action;
        this.defaultValue = defaultValue;
    }

    String getOptWithPrefix() {
        // Example: "repo-path" becomes "-repo-path"; options use a single dash, as the version
        // check in AbstractArgParser also assumes.
        return "-" + option;
    }

    public String getOptLower() {
        // Swaps hyphens for underscores to match the key argparse4j stores a value under, e.g.
        // "code-range" gives "code_range". Case is kept, so CHECK_WITH_EDKII maps to
        // "checkWithEDKII".
        return option.replace('-', '_');
    }

    String getHelp() {
        return help;
    }

    ArgumentAction getAction() {
        return action;
    }

    String getDefaultValue() {
        // Null means no default is set on the parser argument.
        return defaultValue;
    }
}
