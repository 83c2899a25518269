package com.huawei.fixbot.codecheckjdt;

import com.huawei.codebot.dispatcher.entry.CodeCheckIDE4Java;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CodeCheckJDTUtils: get the checking result;
 */
public class CodeCheckJDTUtils {

    private static final Logger LOGGER = LogManager.getLogger(CodeCheckJDTUtils.class);

    /**
     * An empty result tells the callers there is nothing to run; enabledCheckerList must not be
     * null, or size() throws.
     */
    private static List<String> getCheckArguments(String sourceFile, List<String> enabledCheckerList) {
        List<String> argList = new ArrayList<>();
        if (enabledCheckerList.size() > 0) {
            argList.add("-caller");
            argList.add("ide");
            argList.add("-outputpath");
            argList.add("placeholder.json");
            argList.add("-ruleset");
            // Checker ids are joined with commas, e.g. ["A", "B"] gives "A,B".
            String rules = StringUtils.join(enabledCheckerList.toArray(), ",");
            argList.add(rules);
            argList.add("-filestocheck");
            argList.add(sourceFile);
        }
        return argList;
    }

    /**
     * get the code checking result.
     *
     * @param uri                uri to find the source file.
     * @param enabledCheckerList a list stored the active checker for checking.
     * @return list of defect info.
     */
    public static List<BaseDefectInfo> checkFile(String uri, List<String> enabledCheckerList) {
        URI u = URI.create(uri);
        String path = u.getPath();
        List<String> checkArgs = getCheckArguments(path, enabledCheckerList);
        // No checkers means the checker is never started and no defects are reported.
        if (checkArgs.isEmpty()) {
            LOGGER.info("no rules specified");
            return Collections.emptyList();
        }
        String[] args = checkArgs.toArray(new String[0]);
        try {
            return CodeCheckIDE4Java.doCheck(args);
        } catch (CodeBotException e) {
            LOGGER.error("checkFile error", e);
            // An empty list is returned both for a clean file and for a failed check; only the log
            // tells them apart.
            return Collections.emptyList();
        }
    }

    /**
     * get the code checking sarif result.
     *
     * @param uri                uri to find the source file.
     * @param enabledCheckerList a list stored the active checker for checking.
     * @return the sarif result.
     */
    public static SarifSchema210 checkFileWithSarifResult(String uri, List<String> enabledCheckerList) {
        URI u = URI.create(uri);
        String path = u.getPath();
        List<String> checkArgs = getCheckArguments(path, enabledCheckerList);
        if (checkArgs.isEmpty()) {
            LOGGER.info("no rules specified");
            // An empty SARIF object stands for both no rules and a failed check.
            return new SarifSchema210();
        }
        String[] args = checkArgs.toArray(new String[0]);
        try {
            return CodeCheckIDE4Java.doSarifFormatCheck(args);
        } catch (CodeBotException e) {
            LOGGER.error("checkFile error", e);
            return new SarifSchema210();
        }
    }
}
