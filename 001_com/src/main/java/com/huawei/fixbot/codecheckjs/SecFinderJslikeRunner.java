/*
 * Runs an external SecFinder script on one file and reads back its SARIF report. The URI-based
 * checkFileWithCmd first creates a temporary report file and a temporary file-list file in the
 * code-check output directory. It writes the file's path into the list, maps the language to a
 * file-type flag and builds a SecFinderJslikeCmdArg. The overload then joins scriptPath with those
 * arguments, runs the command for the stored OS and parses the report with Gson. Subclasses supply
 * os, scriptPath and enginePrefix before any check runs.
 */
package com.huawei.fixbot.codecheckjs;

import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.codecheckjs.cmd.SecFinderJslikeCmdArg;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.constant.EnvConstants;
import com.huawei.fixbot.common.exception.FixBotInitializeException;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.UriUtil;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecFinderJslikeRunner {
    // Logger for this class
    private static final Logger log = LoggerFactory.getLogger(SecFinderJslikeRunner.class);
    protected String enginePrefix = "SecFinder_JS";
    private static final String SARIF_RESULT_FILE_DIR = EnvConstants.CODE_CHECK_OUTPUT_DIR;
    /**
     * Computed while instance fields initialize, from enginePrefix's value at that moment, so it
     * is "SecFinder_JS-sarif-result-" even for a subclass that assigns enginePrefix later in its
     * constructor; the file-list prefix below behaves the same way.
     */
    private final String SARIF_RESULT_FILE_PREFIX = enginePrefix + "-sarif-result-";
    private static final String SARIF_RESULT_FILE_TYPE = ".json";
    private final String FILE_LIST_FILE_PREFIX = enginePrefix + "-file-list-";
    private static final String FILE_LIST_FILE_TYPE = ".txt";

    /**
     * File.createTempFile throws IOException if this directory does not exist, and the checking
     * method then falls back to an empty report.
     */
    private static final File OUT_PUT_DIR = new File(SARIF_RESULT_FILE_DIR);

    protected String scriptPath;
    protected CmdUtil.OS os;
    public SecFinderJslikeRunner(String enginePath, CmdUtil.OS os) {
        this.os = os;
        this.scriptPath = enginePath + File.separator + (os == CmdUtil.OS.WIN32 ? "Run_SecFinder_JS.bat" : "Run_SecFinder_JS.sh");
    }

    /**
     * Leaves scriptPath and os null, so a subclass using this constructor must set both before
     * checkFileWithCmd is called.
     */
    public SecFinderJslikeRunner() {
    }

    public SarifSchema210 checkFileWithCmd(String uri, Language language, List<String> ruleList) {
        File tempOutPutFile = null;
        File tempFileListFile = null;
        try {
            tempOutPutFile = File.createTempFile(SARIF_RESULT_FILE_PREFIX,
                    SARIF_RESULT_FILE_TYPE, OUT_PUT_DIR);
            tempFileListFile = File.createTempFile(FILE_LIST_FILE_PREFIX,
                    FILE_LIST_FILE_TYPE, OUT_PUT_DIR);
            log.info("create temp file {}", tempOutPutFile.getAbsolutePath());

            // The list file holds only this one path, overwriting the empty temp file, and the
            // script reads it through --file-list.
            FileUtil.writeContentOverrideToFile(UriUtil.getPath(uri), tempFileListFile);
            
            String tempFileListPath = tempFileListFile.getPath();
            String tempOutPutDir = OUT_PUT_DIR.getAbsolutePath();
            String tempOutPutName = tempOutPutFile.getName();

            // TYPESCRIPT maps to ts and ARKTS to ets; every other Language, including JAVASCRIPT
            // and OTHER, falls through to js.
            String fileType;
            switch (language) {
                case TYPESCRIPT:
                    fileType = "ts";
                    break;
                case ARKTS:
                    fileType = "ets";
                    break;
                default:
                    fileType = "js";
                    break;
            }

            SecFinderJslikeCmdArg arguments = getCheckArguments(tempFileListPath, ruleList,
                    tempOutPutDir, tempOutPutName, fileType);
            // The script writes its report to reportDir plus reportFile, which is exactly
            // tempOutPutFile, so that absolute path is where the result is read from.
            return checkFileWithCmd(arguments, tempOutPutFile.getAbsolutePath(), language);

        } catch (IOException | FixBotInitializeException | InterruptedException exception) {
            log.error("error happened", exception);
        } finally {
            // The finally block runs after the overload has already parsed the report into the
            // return value, so deleting both temp files here loses nothing; null checks cover a
            // failure in createTempFile.
            if (tempOutPutFile != null) {
                tempOutPutFile.delete();
            }
            if (tempFileListFile != null) {
                tempFileListFile.delete();
            }
        }
        // Reached only after an exception was caught and logged, so callers get an empty report
        // rather than an error.
        return new SarifSchema210();
    }

    public SarifSchema210 checkFileWithCmd(SecFinderJslikeCmdArg codeCheckCmdArg, String outputFile,
                                           Language lang) throws IOException, InterruptedException, FixBotInitializeException {
        Optional<String> cmd = getCmd(codeCheckCmdArg.toCmdArgs());
        if (cmd.isEmpty()) {
            return new SarifSchema210();
        }
        // The report file is read only after excute returns.
        CmdUtil.excute(os, cmd.get());
        return GsonUtil.getGson().fromJson(FileUtil.getFileContent(outputFile), SarifSchema210.class);
    }

    private Optional<String> getCmd(List<String> codeCheckCmdArg) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(scriptPath).append(" ");
        for (String arg : codeCheckCmdArg) {
            stringBuilder.append(arg).append(" ");
        }
        // Each argument is followed by a space and the final one is cut off; for example,
        // scriptPath "/e/run.sh" with arguments "--checker" and "r1" becomes "/e/run.sh --checker
        // r1".
        return Optional.of(stringBuilder.substring(0, stringBuilder.length() - 1));
    }

    private static SecFinderJslikeCmdArg getCheckArguments(String tempFileListPath, List<String> ruleList,
                                                           String tempOutPutDir, String tempOutPutName, String fileType) {
        SecFinderJslikeCmdArg arguments = new SecFinderJslikeCmdArg();
        arguments.setFileList(tempFileListPath);
        // Rules are comma-joined, so ["r1","r2"] becomes "r1,r2" and an empty list gives an empty
        // string.
        arguments.setRuleSet(StringUtils.join(ruleList.toArray(), ","));
        arguments.setLanguage(fileType);
        arguments.setReportDir(tempOutPutDir);
        arguments.setReportFile(tempOutPutName);
        // The format is fixed to sarif because the report is parsed straight into SarifSchema210.
        arguments.setFormat("sarif");
        return arguments;
    }

    public String getEnginePrefix() {
        return enginePrefix;
    }
}
