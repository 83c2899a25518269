/*
 * Builds a clang-tidy configuration file by copying a `.clang-tidy` template line by line into the
 * output directory and filling it from the enabled rules. Only checkers whose tool is clangtidy,
 * in rules marked enabled, are used. Their base names, joined by commas, replace the "{0}"
 * placeholder, and "{projectRoot}" is replaced by the project root path. A template option line
 * whose key matches a checker argument is rewritten with that argument's value. The remaining
 * arguments are inserted just before the HeaderFilterRegex line. `replacedRules` is shared by the
 * two option steps so that no option is written twice, and the project root is held in a static
 * field that lasts across calls.
 */
package com.huawei.fixbot.clangtidy.adapter;

import com.huawei.fixbot.common.rules.jsonbean.Arg;
import com.huawei.fixbot.common.rules.jsonbean.Checker;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.rules.jsonbean.Rule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 *     This class is the config adapter for clang tidy.
 * </p>
 */
public class ClangtidyConfigAdapter {
    private static final Logger LOGGER = LogManager.getLogger(ClangtidyConfigAdapter.class);

    private static final String ENGINE_NAME = "clangtidy";
    private static final String DOT_CLANGTIDY_FILE = ".clang-tidy";

    private static final String UNDER_LINE_MARK = "_";
    private static final String CHECK_OPTION_FORMAT = "- { key: %s, value: %s }";
    private static final String PROJECT_ROOT_MARK = "{projectRoot}";
    /**
     * Set by each `writeRuleSettings` call that passes a non-null root and read later in
     * `getClangTidyContent`, so a call with null reuses the previous call's root, or the empty
     * string if none was ever given.
     */
    private static String PROJECT_ROOT_PATH = "";

    /**
     * <p>
     *     Fill the config template with rules and checker options.
     * </p>
     *
     * @param templateFileDir template file's dir
     * @param configFileDir config file's dir
     * @param jsonConfiguration configuration with rules to be enabled
     * @param projectRootPath project's root path.
     * @return true if write successful
     */
    public static boolean writeRuleSettings(String templateFileDir,
                                            String configFileDir,
                                            JsonConfiguration jsonConfiguration,
                                            String projectRootPath) {
        if (jsonConfiguration == null) {
            LOGGER.error("jsonConfiguration is null");
            return false;
        }
        // Must run before `getClangTidyContent`, which reads this static field while it
        // substitutes the project root.
        PROJECT_ROOT_PATH = projectRootPath == null ? PROJECT_ROOT_PATH : projectRootPath;
        List<Checker> rules = getRules(jsonConfiguration);
        // An empty rule set is not an error: the file is still written, and the "{0}" placeholder
        // becomes an empty string.
        if (rules.size() == 0) {
            LOGGER.warn("Clang tidy receive empty rule set.");
        }
        File templateFile = new File(templateFileDir, DOT_CLANGTIDY_FILE);
        if (!templateFile.exists()) {
            LOGGER.error("can not find template " + DOT_CLANGTIDY_FILE);
            return false;
        }
        String charset = "UTF-8";

        File configFile = new File(configFileDir, DOT_CLANGTIDY_FILE);
        if (!configFile.getParentFile().exists()) {
            // A failed mkdirs is only logged; the write below then fails and returns false through
            // the IOException branch.
            if (!configFile.getParentFile().mkdirs()) {
                LOGGER.error("mkdirs error");
            }
        }
        List<String> contentLs = getClangTidyContent(templateFile, rules);
        if (contentLs == null) {
            return false;
        }
        if (contentLs.isEmpty()) {
            contentLs = Collections.emptyList();
        }
        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configFile),
                charset))) {
            // Lines are joined with the platform separator and get no trailing newline, so an
            // empty template yields an empty file.
            bufferedWriter.write(String.join(System.lineSeparator(), contentLs));
            bufferedWriter.flush();
            return true;
        } catch (IOException ex) {
            LOGGER.error("failing to write clang-tidy config file: " + configFile);
            return false;
        }
    }

    /**
     * <p>
     *     Construct the clang tidy rule string with given rule list.
     * </p>
     *
     * @return clang tidy rule string
     */
    private static String getRuleStr(List<Checker> rules) {
        // Strips the text from the last underscore onward and keeps the first occurrence of each
        // result in order. For example, "a-b_1" and "a-b_2" both become "a-b", and "x_y_z" becomes
        // "x_y". The returned list is then "a-b,x_y".
        List<String> ruleLs = new ArrayList<>();
        for (Checker checker : rules) {
            String rule = checker.checker;
            if (rule.contains(UNDER_LINE_MARK)) {
                rule = rule.substring(0, rule.lastIndexOf(UNDER_LINE_MARK));
            }
            if (!ruleLs.contains(rule)) {
                ruleLs.add(rule);
            }
        }
        return String.join(",", ruleLs);
    }

    /**
     * <p>
     *     Get the clang tidy checkers.
     * </p>
     *
     * @return clang tidy checkers.
     */
    private static List<Checker> getRules(JsonConfiguration jsonConfiguration) {
        List<Checker> rules = new ArrayList<>();
        Rule[] ruleArray = jsonConfiguration.rules;
        if (ruleArray == null || ruleArray.length == 0) {
            return rules;
        }
        for (Rule rule : ruleArray) {
            // An enabled rule must have a non-null checkers array; the tool name is compared
            // without regard to case.
            if (rule.enabled) {
                for (int i = 0; i < rule.checkers.length; i++) {
                    if (ENGINE_NAME.equalsIgnoreCase(rule.checkers[i].tool)) {
                        rules.add(rule.checkers[i]);
                    }
                }
            }
        }
        return rules;
    }

    /**
     * <p>
     *     Generate the clang tidy config file content.
     * </p>
     *
     * @param templateFile template file to be filled
     * @return config file content
     */
    private static List<String> getClangTidyContent(File templateFile, List<Checker> rules) {
        List<String> contentLs = new ArrayList<>();
        List<String> ignoredOnError = new ArrayList<>();
        Set<String> replacedRules = new HashSet<>();
        String ruleStr = getRuleStr(rules);
        String charset = "UTF-8";
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(templateFile),
                charset))) {
            String ruleFlag = "{0}";
            String ruleEndFlag = "HeaderFilterRegex";
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The branches are exclusive, so a line holding "{0}" or "{projectRoot}" is never
                // also checked for option keys. On the HeaderFilterRegex line, the extra options
                // are added to contentLs before the line itself.
                if (line.contains(ruleFlag)) {
                    line = line.replace(ruleFlag, ruleStr);
                } else if (line.contains(ruleEndFlag)) {
                    // `replacedRules` at this point holds only keys from template lines read
                    // before HeaderFilterRegex.
                    addCheckOptions(replacedRules, rules, contentLs, ignoredOnError);
                } else if (line.contains(PROJECT_ROOT_MARK)) {
                    line = line.replace(PROJECT_ROOT_MARK, PROJECT_ROOT_PATH);
                } else {
                    line = replaceCheckOption(line, rules, replacedRules);
                }
                contentLs.add(line);
            }

            // The ignored-on-error list goes after the last template line, so it follows any
            // content the template has after HeaderFilterRegex.
            if (ignoredOnError.size() > 0) {
                contentLs.add("ChecksIgnoredOnError: '" + String.join(",", ignoredOnError) + "'");
            }
        } catch (IOException ex) {
            LOGGER.error("failing to read clang-tidy template file: " + templateFile);
            return null;
        }
        return contentLs;
    }

    /**
     * Replaces the whole line for the first checker argument whose key occurs in it. The key is
     * built from the checker name cut at its first underscore, unlike `getRuleStr`, which cuts at
     * the last. For example, checker "m-n_2" with arg key "Max" and value "5" gives "- { key:
     * m-n.Max, value: '5' }". Arguments with empty values are skipped, and the line comes back
     * unchanged when nothing matches.
     */
    private static String replaceCheckOption(String line, List<Checker> ruleInfos, Set<String> replacedRules) {
        for (Checker rule : ruleInfos) {
            if (rule.args == null || rule.args.length <= 0) {
                continue;
            }
            for (Arg arg : rule.args) {
                String ruleName = rule.checker;
                if (StringUtils.isNotBlank(ruleName)) {
                    ruleName = ruleName.split(UNDER_LINE_MARK)[0];
                }
                String key = ruleName + "." + arg.key;
                String val = arg.value;
                if (StringUtils.isEmpty(val)) {
                    continue;
                }
                if (line.contains(key)) {
                    replacedRules.add(key);
                    String replacedValue = normalizeConfigOption(val);
                    // The written value is always single-quoted: a plain value such as 5 becomes
                    // '5', and one already quoted or containing a listed punctuation mark is kept
                    // as `normalizeConfigOption` returned it.
                    if (!(replacedValue.startsWith("'") && replacedValue.endsWith("'"))) {
                        replacedValue = "'" + val + "'";
                    }
                    return String.format(Locale.ROOT, CHECK_OPTION_FORMAT, key, replacedValue);
                }
            }
        }
        return line;
    }

    /**
     * Needs a non-empty string, since it reads charAt(0); both callers skip empty values first. A
     * value containing any of , ; : . > < = \ / is wrapped in single quotes, so "a.b" becomes
     * 'a.b' and "42" stays 42.
     */
    private static String normalizeConfigOption(String content) {
        String tab = ",;:.><=\\/";
        //如果用户给的已经是“'  '”,则不需要再修改
        if (content.charAt(0) == '\'') {
            return content;
        }
        for (char item : content.toCharArray()) {
            if (tab.indexOf(item) >= 0) {
                return "'" + content + "'";
            }
        }
        return content;
    }

    /**
     * Appends an option line for each non-empty argument whose key is not in `replacedRules`, so
     * options already written on a template line are skipped. Unlike `replaceCheckOption`, plain
     * values stay unquoted here. An argument keyed IgnoreOnError is never written as an option. If
     * its value is exactly "1" or "true", the checker's base name goes into `ignoredOnError`, and
     * the name can appear more than once when several checkers share it.
     */
    private static void addCheckOptions(Set<String> replacedRules,
                                        List<Checker> ruleInfos,
                                        List<String> contentLs,
                                        List<String> ignoredOnError) {
        for (Checker rule : ruleInfos) {
            if (rule.args == null || rule.args.length <= 0) {
                continue;
            }
            for (Arg arg : rule.args) {
                String val = arg.value;
                if (StringUtils.isEmpty(val)) {
                    continue;
                }

                String ruleName = rule.checker;
                if (StringUtils.isNotBlank(ruleName)) {
                    ruleName = ruleName.split(UNDER_LINE_MARK)[0];
                }

                if (arg.key.equals("IgnoreOnError")) {
                    if (val.equals("1") || val.equals("true")) {
                        ignoredOnError.add(ruleName);
                    }
                    continue;
                }

                String key = ruleName + "." + arg.key;
                if (!replacedRules.contains(key)) {
                    String line = String.format(Locale.ROOT, CHECK_OPTION_FORMAT, key, normalizeConfigOption(val));
                    contentLs.add(line);
                }
            }
        }
    }

}
