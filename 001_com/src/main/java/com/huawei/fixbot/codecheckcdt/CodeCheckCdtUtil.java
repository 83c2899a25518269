/*
 * Runs the C/C++ code check on a single file and returns the result as a SARIF object, either in
 * this JVM through checkFileWithSarifResult with caller "ide", or in a child process through
 * checkFileWithCmd with caller "codecheck". Both methods reserve a temporary JSON file in the
 * output directory, build a CodeCheckCmdArg through getCheckArguments with the per-language
 * parameter file, and pass it to CodeCheckService. Both then delete the temporary file and return
 * an empty SarifSchema210 on failure. The static initializer runs once at class load, before any
 * check: it seeds the user config directory from bundled resources and creates the output
 * directory.
 */
package com.huawei.fixbot.codecheckcdt;

import static com.huawei.fixbot.common.constant.EnvConstants.CDT_FIX_BOT_JSON_ARRAY;
import static com.huawei.fixbot.common.constant.EnvConstants.CODE_CHECK_HOME_PATH;
import static com.huawei.fixbot.common.constant.EnvConstants.CODE_CHECK_OUTPUT_DIR;
import static com.huawei.fixbot.common.constant.EnvConstants.CODE_CHECK_TEMP_DIR;
import static com.huawei.fixbot.common.constant.EnvConstants.USER_FIXBOT_DIR;

import com.huawei.codebot.framework.exception.CodeBotException;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.codecheckcdt.cmd.CodeCheckCmdArg;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.exception.FixBotInitializeException;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.UriUtil;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CodeCheckCdtUtil
 *
 */
public class CodeCheckCdtUtil {
    private static final Logger LOGGER = LogManager.getLogger(CodeCheckCdtUtil.class);

    private static final String SARIF_RESULT_FILE_DIR = CODE_CHECK_OUTPUT_DIR;

    /**
     * Temporary result files are named prefix, then a random part chosen by File.createTempFile,
     * then the suffix, for example fixbotengine-cxx-sarif-result-48213.json.
     */
    private static final String SARIF_RESULT_FILE_PREFIX = "fixbotengine-cxx-sarif-result-";

    private static final String SARIF_RESULT_FILE_TYPE = ".json";
    /**
     * Declared before the static block, so it is already set when createOutPutDir runs.
     */
    private static final File OUT_PUT_DIR = new File(SARIF_RESULT_FILE_DIR);

    static {
        initConfPath();
        createOutPutDir();
    }

    /**
     * 检查文件
     *
     * @param uri   url
     * @param language  language
     * @param ruleList  ruleList
     * @return SarifSchema210
     */
    public static SarifSchema210 checkFileWithSarifResult(String uri, Language language, List<String> ruleList) {
        File tempOutPutFile = null;
        try {
            // createTempFile reserves a unique path, so concurrent checks do not share an output
            // file; it throws IOException if OUT_PUT_DIR could not be created.
            tempOutPutFile = File.createTempFile(SARIF_RESULT_FILE_PREFIX, SARIF_RESULT_FILE_TYPE, OUT_PUT_DIR);
            CodeCheckCmdArg arguments = getCheckArguments(UriUtil.getPath(uri), getConfigFilePath(language), ruleList,
                tempOutPutFile.getPath(), "ide");
            // The finally block deletes the temporary file only after this call has returned its
            // result.
            return CodeCheckService.checkFile(arguments);
        } catch (IOException | FixBotInitializeException | CodeBotException exception) {
            LOGGER.error("error happened", exception);
        } finally {
            if (tempOutPutFile != null) {
                tempOutPutFile.delete();
            }
        }
        return new SarifSchema210();
    }

    /**
     * 检查文件
     *
     * @param os  os
     * @param uri   url
     * @param language  language
     * @param ruleList  ruleList
     * @return SarifSchema210
     */
    public static SarifSchema210 checkFileWithCmd(CmdUtil.OS os, String uri, Language language,
        List<String> ruleList) {
        File tempOutPutFile = null;
        try {
            tempOutPutFile = File.createTempFile(SARIF_RESULT_FILE_PREFIX, SARIF_RESULT_FILE_TYPE, OUT_PUT_DIR);
            CodeCheckCmdArg arguments = getCheckArguments(UriUtil.getPath(uri), getConfigFilePath(language), ruleList,
                tempOutPutFile.getPath(), "codecheck");
            // The child process writes its report to the temporary file and CodeCheckService
            // parses it before returning, so deleting it in finally is safe for the result.
            return CodeCheckService.checkFileWithCmd(os, arguments);
        } catch (IOException | FixBotInitializeException | InterruptedException exception) {
            if (exception instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's interrupt flag; setting it
                // again lets callers further up still see the interruption.
                Thread.currentThread().interrupt();
            }
            LOGGER.error("error happened", exception);
        } finally {
            if (tempOutPutFile != null) {
                tempOutPutFile.delete();
            }
        }

        return new SarifSchema210();
    }

    /**
     * 获取语言对应的json参数文件路径
     *
     * @param language  language
     * @return String
     */
    public static String getConfigFilePath(Language language) {
        // Joins the temp directory, the language name and a fixed suffix; a language named c gives
        // CODE_CHECK_TEMP_DIR/c_cdt_parameter.json.
        return CODE_CHECK_TEMP_DIR + File.separator + language.getName() + "_cdt_parameter.json";
    }

    /**
     * get CheckArguments
     *
     * @param sourceFile  sourceFile
     * @param configFilePath  configFilePath
     * @param ruleList  ruleList
     * @param resultFile  resultFile
     * @param caller  caller
     * @return CodeCheckCmdArg
     */
    public static CodeCheckCmdArg getCheckArguments(String sourceFile, String configFilePath, List<String> ruleList,
        String resultFile, String caller) {
        CodeCheckCmdArg codeCheckCmdArg = new CodeCheckCmdArg();
        codeCheckCmdArg.setFixBotDir(CODE_CHECK_HOME_PATH);
        codeCheckCmdArg.setCaller(caller);
        codeCheckCmdArg.setOutputPath(resultFile);
        // A null path leaves the argument object's own default config file in place.
        if (configFilePath != null) {
            codeCheckCmdArg.setConfigFile(configFilePath);
        }
        // Rules are joined with commas, so ["R1","R2"] becomes "R1,R2" and an empty list gives "";
        // a null list throws NullPointerException.
        codeCheckCmdArg.setRuleSet(StringUtils.join(ruleList.toArray(), ","));
        codeCheckCmdArg.setFilesToCheck(sourceFile);

        return codeCheckCmdArg;
    }

    /**
     *  初始化配置文件目录
     */
    private static void initConfPath() {
        File configFileDir = new File(USER_FIXBOT_DIR);
        // Configs are copied only when the directory is missing, so an existing directory, even an
        // incomplete one, is never refreshed.
        if (configFileDir.exists()) {
            return;
        }
        configFileDir.mkdirs();
        URL classResourceURL = CodeCheckCdtUtil.class.getClassLoader().getResource("config");
        if (classResourceURL == null || classResourceURL.getProtocol() == null) {
            LOGGER.error("config does not exist");
            return;
        }

        String protocol = classResourceURL.getProtocol();
        // The file protocol means resources sit in a plain directory, as when running from
        // compiled classes, so each file is copied directly.
        if (protocol.equals("file")) {
            String configDirPath = new File(URI.create(classResourceURL.toString())).getPath();
            for (String file : CDT_FIX_BOT_JSON_ARRAY) {
                FileUtil.copyFile(configDirPath + File.separator + file,
                    USER_FIXBOT_DIR + File.separator + file);
            }
        } else if (protocol.equals("jar")) {
            // Inside a jar, entries cannot be opened as files, so each one is streamed from the
            // class loader into the target path.
            for (String file : CDT_FIX_BOT_JSON_ARRAY) {
                String targetFilePath = USER_FIXBOT_DIR + File.separator + file;
                try (InputStream resourceAsStream = CodeCheckCdtUtil.class.getClassLoader()
                    .getResourceAsStream("config/" + file);
                     FileOutputStream fileOutputStream = FileUtil.getFileOutputStream(targetFilePath)
                ) {
                    // A missing entry is skipped without any log message.
                    if (resourceAsStream != null) {
                        fileOutputStream.write(resourceAsStream.readAllBytes());
                    }
                } catch (IOException e) {
                    // An I/O failure on one file is logged and the loop moves on to the remaining
                    // files.
                    LOGGER.error(e.getMessage());
                }
            }
        }
    }

    /**
     * 创建输出文件目录
     */
    private static void createOutPutDir() {
        if (!OUT_PUT_DIR.exists()) {
            // The result of mkdirs is only logged; if creation fails, the failure shows up later
            // as an IOException from createTempFile.
            boolean isCreated = OUT_PUT_DIR.mkdirs();
            LOGGER.info("create dir{} :{}", OUT_PUT_DIR.getPath(), isCreated);
        }
    }
}
