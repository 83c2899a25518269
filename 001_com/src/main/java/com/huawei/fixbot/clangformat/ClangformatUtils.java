/*
 * Builds and runs clang-format command lines and maintains the per-language .clang-format style
 * file they point at. updateFormatConfigFile loads a YAML template, rewrites a few keys from the
 * arguments of enabled clangtidy or fixbotengine-cxx rules, overlays the options in
 * customFormatConfig, and dumps the result to the file that getDotClangformatFile returns. The
 * doFormat overloads pass that same file through --style=file:. Custom options only reach that
 * file if updateCustomFormatConfig has filled customFormatConfig before updateFormatConfigFile
 * runs. braceWrappingMap is static shared state: the rule path rewrites it in place and the custom
 * path copies it.
 */
package com.huawei.fixbot.clangformat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.constant.EnvConstants;
import com.huawei.fixbot.common.rules.jsonbean.Arg;
import com.huawei.fixbot.common.rules.jsonbean.Checker;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.rules.jsonbean.Rule;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class ClangformatUtils {
    private static final Logger LOGGER = LogManager.getLogger(ClangformatUtils.class);

    /**
     * User options keyed by clang-format option name. updateCustomFormatConfig replaces the whole
     * map and modifyConfigbyCustom reads it. It starts empty, so without a successful update there
     * is no custom overlay.
     */
    public static Map<String, Object> customFormatConfig = new HashMap<>();
    private static final String DOT_CLANGFORMAT_FILE = ".clang-format";
    private static final String CLANG_TIDY = "clangtidy";
    private static final String FIXBOTENGINE_CXX = "fixbotengine-cxx";
    private static final String BLANK = " ";

    /**
     * BraceWrapping template whose keys decide which flags are written. resetBraceWrapping
     * overwrites its values in place and stores this same map into the config, and
     * updateCustomFormatConfig copies it, so the values seen there depend on earlier calls.
     */
    private static Map<String, Object> braceWrappingMap = new HashMap<String, Object>() {
        {
            put("AfterCaseLabel", "false");
            put("AfterClass", "false");
            put("AfterControlStatement", "false");
            put("AfterEnum", "false");
            put("AfterFunction", "false");
            put("AfterNamespace", "false");
            put("AfterObjCDeclaration", "false");
            put("AfterStruct", "false");
            put("AfterUnion", "false");
            put("AfterExternBlock", "false");
        }
    };
    /**
     * Makes sure the language's style file exists, then runs the command on the given OS. An
     * IOException or InterruptedException is logged and returned as an empty Optional instead of
     * being thrown.
     */
    public static Optional<String> doFormat(CmdUtil.OS os, String formatFilePath, String clangformatPath,
                                            Language language, boolean shouldWriteToFile) {
        try {
            final String cmd =
                    getCmd(clangformatPath, formatFilePath, getDotClangformatFile(language).getPath(), shouldWriteToFile);
            return CmdUtil.excute(os, cmd);
        } catch (IOException | InterruptedException e) {
            LOGGER.error("error happened while format file {}", formatFilePath, e);
            return Optional.empty();
        }
    }

    /**
     * run clang format, return screen outputs.
     *
     * @param formatFilePath   file uri
     * @param clangformatPath  clang format tool path
     * @param language         language
     * @param shouldWriteToFile enable format, writing to file write to the file, else print messages to console
     * @return screen messages result
     */
    public static Optional<String> doFormat(String formatFilePath, String clangformatPath,
                                            Language language, boolean shouldWriteToFile) {
        try {
            final String cmd =
                    getCmd(clangformatPath, formatFilePath, getDotClangformatFile(language).getPath(), shouldWriteToFile);
            // Same as the OS overload, except CmdUtil.excute is called without an OS.
            return CmdUtil.excute(cmd);
        } catch (IOException | InterruptedException e) {
            LOGGER.error("error happened while format file {}", formatFilePath, e);
            return Optional.empty();
        }
    }

    /**
     * Run clang format with given line ranges
     * @param formatFilePath      file uri
     * @param clangformatPath  clang format tool path
     * @param language         language
     * @param shouldWriteToFile enable format, writing to file write to the file, else print messages to console
     * @param startLine        line range start line
     * @param endLine          line range end line
     * @return  screen messages result
     */
    public static Optional<String> doFormat(CmdUtil.OS os, String formatFilePath, String clangformatPath,
                                            Language language, boolean shouldWriteToFile, int startLine, int endLine) {
        try {
            final String cmd =
                    getCmd(clangformatPath, formatFilePath, getDotClangformatFile(language).getPath(),
                            shouldWriteToFile, startLine, endLine);
            return CmdUtil.excute(os, cmd);
        } catch (IOException | InterruptedException e) {
            LOGGER.error("error happened while format file {}", formatFilePath, e);
            return Optional.empty();
        }
    }

    /**
     * Run clang format with given line ranges
     * @param formatFilePath      file uri
     * @param clangformatPath  clang format tool path
     * @param language         language
     * @param shouldWriteToFile enable format, writing to file write to the file, else print messages to console
     * @param startLine        line range start line
     * @param endLine          line range end line
     * @return  screen messages result
     */
    public static Optional<String> doFormat(String formatFilePath, String clangformatPath,
                                            Language language, boolean shouldWriteToFile, int startLine, int endLine) {
        try {
            final String cmd =
                    getCmd(clangformatPath, formatFilePath, getDotClangformatFile(language).getPath(),
                            shouldWriteToFile, startLine, endLine);
            // Same as the OS overload, except CmdUtil.excute is called without an OS.
            return CmdUtil.excute(cmd);
        } catch (IOException | InterruptedException e) {
            LOGGER.error("error happened while format file {}", formatFilePath, e);
            return Optional.empty();
        }
    }

    /**
     * Regenerates the per-language .clang-format from the template in templateFileDirPath. Each
     * early return (null configuration, missing template, a language other than C or C++,
     * unreadable or empty YAML) leaves the existing target file untouched.
     */
    public static void updateFormatConfigFile(String templateFileDirPath, JsonConfiguration jsonConfiguration) {
        LOGGER.info("clang-format template is: {}", templateFileDirPath);
        if (jsonConfiguration == null) {
            LOGGER.error("jsonConfiguration is null");
            return;
        }
        File templateFile = new File(templateFileDirPath, DOT_CLANGFORMAT_FILE);
        if (!templateFile.exists()) {
            LOGGER.error("can not find template {}", DOT_CLANGFORMAT_FILE);
            return;
        }
        Language language = Language.getLanguage(jsonConfiguration.language);
        if (!(language == Language.C || language == Language.CPP)) {
            return;
        }
        Map<String, Arg[]> rules = getRules(jsonConfiguration);
        // readFile returns "" when reading fails. SnakeYAML loads an empty document as null, which
        // the check below reports as an invalid template.
        String configFileContent = readFile(templateFile);
        Map<String, Object> configData;
        try {
            Yaml yaml = new Yaml();
            configData = yaml.load(configFileContent);
            if (configData == null) {
                LOGGER.error("invalid template file");
                return;
            }
        } catch (Exception e) {
            LOGGER.error("invalid template file");
            return;
        }
        // Rule values go in first and custom options second, so a custom option for the same key
        // wins. For example, a rule ColumnLimit of 120 is replaced by a custom ColumnLimit of 100
        // when the template has that key.
        modifyConfigbyRule(configData, rules);
        modifyConfigbyCustom(configData);
        File configFile = getDotClangformatFile(Language.getLanguage(jsonConfiguration.language));
        LOGGER.info("clang-format target is: {}", configFile.getPath());
        // Overwrites the target file, with scalars written single-quoted and nested maps such as
        // BraceWrapping written in block style. A write failure is only logged.
        try (FileWriter writer = new FileWriter(configFile)) {
            DumperOptions dumperOptions = new DumperOptions();
            dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.SINGLE_QUOTED);
            dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            Yaml newYaml = new Yaml(dumperOptions);
            newYaml.dump(configData, writer);
        } catch (IOException e) {
            LOGGER.error("error happened while generate {}", DOT_CLANGFORMAT_FILE);
        }
    }

    /**
     * Returns <CODE_CHECK_TEMP_DIR>/<language name>/.clang-format and creates the directory if it
     * is missing. A missing file is copied from the default in CODE_CHECK_CLANG_FORMATE_DIR, or
     * created empty when there is no default. An existing file is kept as it is. Creation failures
     * are only logged and the File is returned anyway, so it may not exist.
     */
    public static File getDotClangformatFile(Language language) {
        File fileDir = new File(EnvConstants.CODE_CHECK_TEMP_DIR + File.separator + language.getName());
        if (!fileDir.exists()) {
            boolean isSuccessFully = fileDir.mkdirs();
            LOGGER.info("create dir {} status:{}", fileDir.getPath(), isSuccessFully);
        }
        File file = new File(fileDir, DOT_CLANGFORMAT_FILE);
        if (!file.exists()) {
            try {
                File defaultConfigFile = new File(EnvConstants.CODE_CHECK_CLANG_FORMATE_DIR, DOT_CLANGFORMAT_FILE);
                if (defaultConfigFile.exists()) {
                    FileUtil.copyFile(defaultConfigFile, file);
                } else {
                    boolean isSuccessFully = file.createNewFile();
                    LOGGER.info("create dir {} status:{}", fileDir.getPath(), isSuccessFully);
                }
            } catch (IOException e) {
                LOGGER.error("error happened while creating file", e);
            }
        }
        return file;
    }

    /**
     * Maps checker name to its args for each checker of an enabled rule whose tool is clangtidy or
     * fixbotengine-cxx, compared ignoring case. A checker name seen twice keeps the last args.
     * Null or empty rules give an empty map, so every reset step is skipped.
     */
    private static Map<String, Arg[]> getRules(JsonConfiguration jsonConfiguration) {
        Map<String, Arg[]> rules = new HashMap<>();
        Rule[] ruleArray = jsonConfiguration.rules;
        if (ruleArray == null || ruleArray.length == 0) {
            return rules;
        }

        for (Rule rule : ruleArray) {
            if (!rule.enabled) {
                continue;
            }
            for (int i = 0; i < rule.checkers.length; i++) {
                Checker checkerInfo = rule.checkers[i];

                if (!CLANG_TIDY.equalsIgnoreCase(checkerInfo.tool)
                        && !FIXBOTENGINE_CXX.equalsIgnoreCase(checkerInfo.tool)) {

                    continue;
                }
                rules.put(checkerInfo.checker, checkerInfo.args);
            }
        }
        return rules;
    }

    /**
     * Ends each line with the platform separator, and returns "" instead of partial content if
     * reading fails.
     */
    private static String readFile(File configFile) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            LOGGER.error("read file {} failed", configFile.getPath());
            return "";
        }
        return content.toString();
    }

    /**
     * Copies a custom option only when the template already has that key, so options missing from
     * the template are dropped. This is why updateCustomFormatConfig renames user keys such as
     * PPDirectivesIndention to template key names.
     */
    private static void modifyConfigbyCustom(Map<String, Object> configData) {
        LOGGER.info("Trying to modify clang-format config by custom options");
        for (Map.Entry<String, Object> configItem : customFormatConfig.entrySet()) {
            String itemKey = configItem.getKey();
            Object itemValue = configItem.getValue();
            if (configData.containsKey(itemKey)) {
                configData.put(itemKey, itemValue);
            }
        }
    }

    /**
     * Each reset applies only when its rule id is present with non-null args. Each reads just the
     * first arg that has the expected key.
     */
    private static void modifyConfigbyRule(Map<String, Object> configData, Map<String, Arg[]> rules) {
        LOGGER.info("Trying to modify clang-format config by rule");
        resetBraceWrapping(configData, rules);
        resetColumnLimit(configData, rules);
        resetPointerAlignment(configData, rules);
        resetCpp11BracedListStyle(configData, rules);
    }

    /**
     * Example: tool /opt/clang-format, config /tmp/c/.clang-format, file a.c and shouldWriteToFile
     * true give "/opt/clang-format" --style=file:"/tmp/c/.clang-format" -i "a.c". Each path is
     * wrapped in double quotes so that spaces in it survive.
     */
    private static String getCmd(String toolPath, String formatFilePath, String configFilePath, boolean shouldWriteToFile) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\"")
                .append(toolPath)
                .append("\"")
                .append(BLANK)
                .append("--style=file:")
                .append("\"")
                .append(configFilePath)
                .append("\"")
                .append(BLANK);
        // With -i, clang-format rewrites the file in place; without it, the formatted text goes to
        // standard output.
        if (shouldWriteToFile) {
            stringBuilder.append("-i").append(BLANK);
        }
        stringBuilder.append("\"")
                .append(formatFilePath)
                .append("\"");
        return stringBuilder.toString();
    }

    private static String getCmd(String toolPath, String formatFilePath, String configFilePath,
                                 boolean shouldWriteToFile, int startLine, int endLine) {
        StringBuilder stringBuilder = new StringBuilder();
        String cmd = getCmd(toolPath, formatFilePath, configFilePath, shouldWriteToFile);
        stringBuilder.append(cmd).append(BLANK).append("--lines").append(BLANK);
        stringBuilder.append(startLine).append(":").append(endLine);
        return stringBuilder.toString();
    }

    /**
     * A brace_add_space of 0 sets Cpp11BracedListStyle to true, while 1, 2 and any other value set
     * it to false. Only the first arg with that key counts.
     */
    private static void resetCpp11BracedListStyle(Map<String, Object> configData, Map<String, Arg[]> rules) {
        LOGGER.info("Current Cpp11BracedListStyle: {}", configData.get("Cpp11BracedListStyle"));
        if (!rules.containsKey("C_RULE_ID_HORIZON_SPACE_SHIELD")
                || rules.get("C_RULE_ID_HORIZON_SPACE_SHIELD") == null) {
            return;
        } else {
            LOGGER.info("Cpp11BracedListStyle map is : {}",
                    Arrays.toString(rules.get("C_RULE_ID_HORIZON_SPACE_SHIELD")));
        }

        for (Arg arg : rules.get("C_RULE_ID_HORIZON_SPACE_SHIELD")) {
            if (arg.key.equals("brace_add_space")) {
                String value = arg.value;
                switch (value) {
                    case "0":
                        configData.put("Cpp11BracedListStyle", true);
                        break;
                    case "1":
                    case "2":
                    default:
                        configData.put("Cpp11BracedListStyle", false);
                        break;
                }
                break;
            }
        }
    }


    /**
     * A pointer_follow_type_or_var of 0 or 2 gives PointerAlignment Right and 1 gives Left. Any
     * other value keeps the template's value. Only the first matching arg is used.
     */
    private static void resetPointerAlignment(Map<String, Object> configData, Map<String, Arg[]> rules) {
        LOGGER.info("Current PointerAlignment is: {}", configData.get("PointerAlignment"));
        if (!rules.containsKey("C_RULE_ID_POINTER_DECLARE_FOLLOW_NAME")
                || rules.get("C_RULE_ID_POINTER_DECLARE_FOLLOW_NAME") == null) {
            return;
        } else {
            LOGGER.info("PointerAlignment map is : {}",
                    Arrays.toString(rules.get("C_RULE_ID_POINTER_DECLARE_FOLLOW_NAME")));
        }

        for (Arg arg : rules.get("C_RULE_ID_POINTER_DECLARE_FOLLOW_NAME")) {
            if (arg.key.equals("pointer_follow_type_or_var")) {
                String value = arg.value;
                LOGGER.info("Reset pointer alignment to {}", arg.value);
                switch (value) {
                    case "0":
                    case "2":
                        configData.put("PointerAlignment", "Right");
                        break;
                    case "1":
                        configData.put("PointerAlignment", "Left");
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }
    /**
     * Copies column_width into ColumnLimit as the arg's string, without parsing it or checking its
     * range.
     */
    private static void resetColumnLimit(Map<String, Object> configData, Map<String, Arg[]> rules) {
        LOGGER.info("Current ColumnLimit is: {}", configData.get("ColumnLimit"));
        if (!rules.containsKey("C_RULE_ID_LINE_LENGTH")
                || rules.get("C_RULE_ID_LINE_LENGTH") == null) {
            return;
        } else {
            LOGGER.info("ColumnLimit map is : {}",
                    Arrays.toString(rules.get("C_RULE_ID_LINE_LENGTH")));
        }
        for (Arg arg : rules.get("C_RULE_ID_LINE_LENGTH")) {
            if (arg.key.equals("column_width")) {
                String value = arg.value;
                configData.put("ColumnLimit", value);
                break;
            }
        }
    }

    /**
     * A StyleOfBrace of K&R in any letter case sets every flag false except AfterFunction, and
     * Allman sets every flag true. Other values are logged and change nothing. The shared
     * braceWrappingMap itself is stored, not a copy.
     */
    private static void resetBraceWrapping(Map<String, Object> configData, Map<String, Arg[]> rules) {
        LOGGER.info("Current BraceWrapping is: {}", configData.get("BraceWrapping"));
        if (!rules.containsKey("C_RULE_ID_KR_STYLE")
                || rules.get("C_RULE_ID_KR_STYLE") == null) {
            return;
        } else {
            LOGGER.info("BraceWrapping map is : {}", Arrays.toString(rules.get("C_RULE_ID_KR_STYLE")));
        }
        for (Arg arg : rules.get("C_RULE_ID_KR_STYLE")) {
            if (arg.key.equals("StyleOfBrace")) {
                String value = arg.value;
                if (value.equalsIgnoreCase("K&R")) {
                    braceWrappingMap.replaceAll((k, v) -> "false");
                    braceWrappingMap.put("AfterFunction", "true");
                    configData.put("BraceWrapping", braceWrappingMap);
                } else if (value.equalsIgnoreCase("Allman")) {
                    braceWrappingMap.replaceAll((k, v) -> "true");
                    configData.put("BraceWrapping", braceWrappingMap);
                } else {
                    LOGGER.error("invalid value (rule: {}, parameter : StyleOfBrace)", "C_RULE_ID_KR_STYLE");
                }
                break;
            }
        }
    }

    /**
     * update custom format config
     * @param configUri format params file uri
     * @return update result
     */
    public static boolean updateCustomFormatConfig(String configUri) {
        try (FileReader reader = new FileReader(URI.create(configUri).getPath())) {
            Gson gson = GsonUtil.getGson();
            Type type = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> parsedConfig = gson.fromJson(reader, type);
            // A null parse result is reported as a failure. Failures up to this point leave the
            // previous customFormatConfig in place.
            if (parsedConfig == null) {
                LOGGER.error("error happened while update custom format config {}", configUri);
                return false;
            }
            customFormatConfig = parsedConfig;
            // Three-argument replace swaps a value only when it currently equals the given string,
            // turning the user's words into clang-format values. For example, NamespaceIndentation
            // WithIndention becomes All, and any other value passes through unchanged.
            customFormatConfig.replace("NamespaceIndentation", "WithIndention", "All");
            customFormatConfig.replace("NamespaceIndentation", "WithoutIndention", "None");

            // conflict key of clang-format for PPDirectivesIndention
            Object ppDirectivesIndention = customFormatConfig.get("PPDirectivesIndention");
            // The user key PPDirectivesIndention is moved to IndentPPDirectives, overwriting any
            // value already there, before the values below are translated.
            if (ppDirectivesIndention != null) {
                customFormatConfig.put("IndentPPDirectives", ppDirectivesIndention);
                customFormatConfig.remove("PPDirectivesIndention");
            }
            customFormatConfig.replace("IndentPPDirectives", "WithIndention", "BeforeHash");
            customFormatConfig.replace("IndentPPDirectives", "WithoutIndention", "None");

            // These match only the exact strings "true" and "false".
            customFormatConfig.replace("AllowShortFunctionsOnASingleLine", "true", "Empty");
            customFormatConfig.replace("AllowShortFunctionsOnASingleLine", "false", "None");

            // update brace if StyleOfBrace exists
            Object styleOfBrace = customFormatConfig.get("StyleOfBrace");
            // Exactly K&R, compared case-sensitively here unlike in resetBraceWrapping, gives all
            // flags false except AfterFunction. Any other value, not only Allman, gives all flags
            // true. Only the copy's key set matters because every value is overwritten, and
            // StyleOfBrace is then removed so that BraceWrapping alone carries the choice.
            if (styleOfBrace != null) {
                HashMap<String, Object> customBraceMap = new HashMap<>(braceWrappingMap);
                if (styleOfBrace.toString().equals("K&R")) {
                    customBraceMap.replaceAll((k, v) -> "false");
                    customBraceMap.put("AfterFunction", "true");
                } else {
                    customBraceMap.replaceAll((k, v) -> "true");
                }
                customFormatConfig.put("BraceWrapping", customBraceMap);
                customFormatConfig.remove("StyleOfBrace");
            }
            LOGGER.info("Updated format config: {}", gson.toJson(customFormatConfig));
        } catch (IOException | IllegalArgumentException | JsonParseException e) {
            LOGGER.error("error happened while update custom format config {}", configUri, e);
            return false;
        }
        return true;
    }
}
