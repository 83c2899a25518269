package com.huawei.codebot.framework.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.contrastsecurity.sarif.Content;
import com.contrastsecurity.sarif.Invocation;
import com.contrastsecurity.sarif.Result;
import com.contrastsecurity.sarif.Run;
import com.contrastsecurity.sarif.SarifSchema210;
import com.contrastsecurity.sarif.Tool;
import com.contrastsecurity.sarif.ToolComponent;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;
import com.huawei.codecheck.ide.api.model.report.FixInfo;
import com.huawei.codecheck.uccp.api.bean.defect.DefectInfo;
import com.huawei.codecheck.uccp.api.bean.defect.FixType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output result to file
 */
public class OutPutUtil {
    private static final Logger logger = LoggerFactory.getLogger(OutPutUtil.class);
    public static final String ENGINE_NAME_CXX = "fixbotengine-cxx";
    public static final String ENGINE_NAME_JAVA = "fixbotengine-java";
    public static final String ENGINE_NAME_PYTHON = "fixbotengine-python";
    public static final String ENGINE_NAME_GOLANG = "fixbotengine-golang";
    public static final String SARIF_SCHEMA = "https://docs.oasis-open.org/sarif/sarif/v2.1.0/cos02/schemas/sarif-schema-2.1.0.json";
    /**
     * One shared writer serves every caller. initWriter must run before any append. The appends
     * lock on LOCK so concurrent records never interleave inside the JSON stream.
     */
    private static final Object LOCK = new Object();
    private static JsonWriter writer = null;
    /**
     * HTML escaping is off so characters such as <, > and & in code snippets are written as they
     * are. The Version and Content types are matched by type hierarchy, so their subtypes also go
     * through EnumSerializer. SarifTypeAdapterFactory, which Gson asks first, writes every SARIF enum
     * (these two too, with the same text) and the dates.
     */
    private static Gson gson = new GsonBuilder().disableHtmlEscaping().registerTypeHierarchyAdapter(SarifSchema210.Version.class, new EnumSerializer<SarifSchema210.Version>())
            .registerTypeHierarchyAdapter(Content.class, new EnumSerializer<Content>())
            .registerTypeAdapterFactory(new SarifTypeAdapterFactory()).create();

    /**
     * Init result writer
     *
     * @param outputPath        the result output path
     * @param isOutputSarifFormat true generate sarif report, false no.
     * @throws IOException IO error
     */
    public static void initWriter(String outputPath, boolean isOutputSarifFormat) throws IOException {
        // With no open options the file is created, or truncated if it already exists.
        OutputStream out = Files.newOutputStream(Paths.get(outputPath));
        OutPutUtil.writer = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        // The document is left open here. SARIF output opens {"$schema":..., "version":...,
        // "runs":[ and each appended Run becomes one element of runs. Plain output is a bare array
        // of DefectInfo objects.
        if (isOutputSarifFormat) {
            // write meta information of sarif report schema - start
            OutPutUtil.writer.beginObject();
            OutPutUtil.writer.name("$schema");
            OutPutUtil.writer.value(SARIF_SCHEMA);
            OutPutUtil.writer.name("version");
            OutPutUtil.writer.value(SarifSchema210.Version._2_1_0.value());
            // write sarif runs -start
            OutPutUtil.writer.name("runs");
            OutPutUtil.writer.beginArray();
        } else {
            OutPutUtil.writer.beginArray();
        }
    }

    /**
     * Close writer
     *
     * @param isOutputSarifFormat true generate sarif report, false no.
     */
    public static void closeWriter(boolean isOutputSarifFormat) throws IOException {
        // If initWriter never ran there is nothing to close. The flag must match the one given to
        // initWriter. Otherwise the nesting is unbalanced and JsonWriter throws.
        if (OutPutUtil.writer == null) {
            return;
        }
        if (isOutputSarifFormat) {
            // write sarif runs -end
            OutPutUtil.writer.endArray();
            // write meta information of sarif report schema - end
            OutPutUtil.writer.endObject();
            OutPutUtil.writer.close();
        } else {
            OutPutUtil.writer.endArray();
            OutPutUtil.writer.close();
        }
    }

    /**
     * Writes the defect information in the file list to JSON.
     *
     * @param outputFilePath file output full path
     * @param currentFileDefectInstances defects information
     */
    public static void writeDefectsToJson(String outputFilePath, List<DefectInstance> currentFileDefectInstances, boolean isOnlyCheck, String engineName) throws CodeBotFileException {
        try {
            // The catch sits outside the loop, so the first failed write logs the error, skips
            // the rest of the list and is reported to the caller.
            for (DefectInstance defectInstance : currentFileDefectInstances) {
                DefectInfo defectInfo = getDefectInfo(isOnlyCheck, engineName, defectInstance);
                appendToJson(defectInfo);
            }
        } catch (IOException e) {
            logger.error("error", e);
            throw new CodeBotFileException("Fail to write defects to " + outputFilePath, e);
        }
    }

    /**
     * appending sarif report object to previous generated json result file.
     * @param run sarif run to be appended to json result file.
     */
    public static void appendSarifRunToJson(Run run) {
        synchronized (LOCK) {
            try {
                // Flushing after each run pushes it to the file at once, not only when closeWriter
                // runs.
                gson.toJson(run, Run.class, writer);
                writer.flush();
            } catch (IOException e) {
                logger.error("error happened while appending sarif run to result file. sarif Run object:{}", run, e);
            }
        }
    }

    /**
     * appending sarif report object to previous generated json result file.
     * @param sarifResults list of sarif result to be appended to json result file.
     * @param engineName engine name
     * @param version engine version
     */
    public static void appendSarifRunToJson(List<Result> sarifResults, String engineName, String version) {
        // Each call produces a separate Run with exactly one invocation, stamped with the current
        // time.
        ToolComponent driver = OutPutUtil.getToolComponent(engineName, version);
        Tool tool = OutPutUtil.getTool(driver);
        Invocation invocation = OutPutUtil.getInvocation();
        List<Invocation> invocations = new ArrayList<>();
        invocations.add(invocation);
        Run run = OutPutUtil.getRun(tool, invocations, sarifResults);
        appendSarifRunToJson(run);
    }

    /**
     * The IOException goes to the caller, which decides whether to continue.
     */
    private static void appendToJson(DefectInfo defectInfo) throws IOException {
        synchronized (LOCK) {
            gson.toJson(defectInfo, DefectInfo.class, writer);
            writer.flush();
        }
    }

    /**
     * get Sarif instance.
     *
     * @param sarifResults list of Sarif result
     * @param engineName engine name
     * @param version engine version
     */
    public static SarifSchema210 getSarifSchema210(List<Result> sarifResults, String engineName, String version) {
        ToolComponent driver = getToolComponent(engineName, version);
        Tool tool = getTool(driver);
        Invocation invocation = getInvocation();
        List<Invocation> invocations = new ArrayList<>();
        invocations.add(invocation);
        Run run = getRun(tool, invocations, sarifResults);
        List<Run> runs = new ArrayList<>();
        runs.add(run);
        return getSarifSchema210(runs);
    }

    /**
     * get Sarif instance.
     *
     * @param runs list of Sarif run
     */
    public static SarifSchema210 getSarifSchema210(List<Run> runs) {
        SarifSchema210 sarifSchema210 = new SarifSchema210();
        sarifSchema210.setVersion(SarifSchema210.Version._2_1_0);
        try {
            // If the constant fails to parse, $schema stays unset and only a log line records it.
            sarifSchema210.set$schema(new URI(SARIF_SCHEMA));
        } catch (URISyntaxException e) {
            logger.error("uri syntax exception");
        }

        sarifSchema210.setRuns(runs);
        return sarifSchema210;
    }

    /**
     * get Run instance during generating Sarif object.
     *
     * @param tool list of Tool referenced by this run
     * @param invocations list of Invocation instance in this run
     * @param results list of Result instance in this run
     */
    public static Run getRun(Tool tool, List<Invocation> invocations, List<Result> results) {
        Run run = new Run();
        run.setTool(tool);
        run.setInvocations(invocations);
        run.setResults(results);
        return run;
    }

    /**
     * get Invocation instance during generating Sarif object.
     */
    public static Invocation getInvocation() {
        Invocation invocation = new Invocation();
        // The invocation is always reported as successful, and its end time is the moment of this
        // call.
        invocation.setExecutionSuccessful(true);
        invocation.setEndTimeUtc(new Date());
        return invocation;
    }

    /**
     * get Tool instance during generating Sarif object.
     */
    public static Tool getTool(ToolComponent driver) {
        Tool tool = new Tool();
        tool.setDriver(driver);
        return tool;
    }

    /**
     * get ToolComponent instance during generating Sarif object.
     *
     * @param name engine name
     * @param version engine version
     */
    public static ToolComponent getToolComponent(String name, String version) {
        ToolComponent driver = new ToolComponent();
        driver.setName(name);
        driver.setVersion(version);
        return driver;
    }

    /**
     * generate defects
     *
     * @param defectInstances the parsed defects
     * @param isOnlyCheck the task is onlyCode or auto fix
     * @param engineName    engine name
     * @return defect information
     */
    public static List<BaseDefectInfo> generateDefectInfos(List<DefectInstance> defectInstances, boolean isOnlyCheck, String engineName) {
        return defectInstances.stream().map(defectInstance ->
                toBaseDefectInfo(getDefectInfo(isOnlyCheck, engineName, defectInstance))
        ).collect(Collectors.toList());
    }

    private static BaseDefectInfo toBaseDefectInfo(DefectInfo defectInfo) {
        // A Gson round trip copies the fields whose JSON names match. The fields named differently
        // are then set by hand. Language is always "JAVA", whatever engineName is.
        BaseDefectInfo baseDefectInfo = gson.fromJson(gson.toJson(defectInfo), BaseDefectInfo.class);
        baseDefectInfo.setStartRowNumber(defectInfo.getMainBuggyLine());
        baseDefectInfo.setStartColumnNumber(defectInfo.getMainBuggyColumn());
        // With no fix list, no fix code is converted.
        if (defectInfo.getFixCode() != null) {
            List<FixInfo> fixInfos = defectInfo.getFixCode().stream().map(OutPutUtil::toFixInfo).collect(Collectors.toList());
            baseDefectInfo.setFixCode(fixInfos);
        }
        baseDefectInfo.setLanguage("JAVA");
        return baseDefectInfo;
    }

    private static FixInfo toFixInfo(com.huawei.codecheck.uccp.api.bean.defect.FixInfo fixInfo) {
        // Same round trip: startingLineNumber maps to startRowNumber and endLineNumber to
        // endRowNumber. startCharacter maps to startColumnNumber and endCharacter to
        // endColumnNumber.
        FixInfo newFixInfo = gson.fromJson(gson.toJson(fixInfo), FixInfo.class);
        newFixInfo.setStartRowNumber(fixInfo.getStartingLineNumber());
        newFixInfo.setEndRowNumber(fixInfo.getEndLineNumber());
        newFixInfo.setStartColumnNumber(fixInfo.getStartCharacter());
        newFixInfo.setEndColumnNumber(fixInfo.getEndCharacter());
        return newFixInfo;
    }

    private static DefectInfo getDefectInfo(boolean isOnlyCheck, String engineName, DefectInstance defectInstance) {
        String buggyFilePath = defectInstance.getMainBuggyFilePath();
        int mainBuggyLine = defectInstance.getMainBuggyLineNumber();
        int mainBuggyColumn = defectInstance.getMainBuggyColumnNumber();
        String defectType = defectInstance.getDefectType();
        String description = defectInstance.getMessage();
        String mainBuggyCode = "";
        try {
            // Line numbers are 1-based, so line 5 reads list index 4. An unreadable file, line 0,
            // or a line past the end leaves the code empty.
            mainBuggyCode = FileUtils.getFileLines(buggyFilePath).get(mainBuggyLine - 1);
        } catch (IOException | IndexOutOfBoundsException e) {
            // the buggy line cannot be read, keep the code empty
        }
        DefectInfo defectInfo;
        // Check-only results carry no fix data. Otherwise three empty strings precede the fix
        // list.
        if (isOnlyCheck) {
            defectInfo = new DefectInfo(engineName, defectType, description, buggyFilePath, mainBuggyCode, mainBuggyLine, mainBuggyColumn);
        } else {
            List<com.huawei.codecheck.uccp.api.bean.defect.FixInfo> fixCode = generateFixInfo(defectInstance);
            defectInfo = new DefectInfo(engineName, defectType, description, buggyFilePath, mainBuggyCode, mainBuggyLine, mainBuggyColumn, "", "", "", fixCode);
        }
        return defectInfo;
    }

    private static List<com.huawei.codecheck.uccp.api.bean.defect.FixInfo> generateFixInfo(DefectInstance defectInstance) {
        List<com.huawei.codecheck.uccp.api.bean.defect.FixInfo> fixes = new ArrayList<>();
        // No fixes gives an empty list, never null. Only the unique fix option is turned into fix
        // entries.
        if (CollectionUtils.isEmpty(defectInstance.getFixes())) {
            return fixes;
        }
        FixOption option = defectInstance.getUniqueFixOption();
        for (FixAction action : option.getActions()) {
            // the fixType only supports MODIFIED，ADD，DELETE.
            FixType fixType = FixType.MODIFIED;
            if ("".equals(action.getNewText())) {
                fixType = FixType.DELETE;
            }
            if (action.getRange().isInsertRange()) {
                fixType = FixType.ADD;
            }

            Integer endColumn = action.getRange().getEndColumn();
            // A missing end column is sent as 0.
            if (endColumn == null) {
                endColumn = 0;
            }
            com.huawei.codecheck.uccp.api.bean.defect.FixInfo fix = new com.huawei.codecheck.uccp.api.bean.defect.FixInfo(action.getRange().getStartLine(), action.getRange().getEndLine(),
                    action.getRange().getStartColumn(), endColumn, null, action.getNewText(), option.getUri(), fixType, option.getDescription());
            fixes.add(fix);
        }
        return fixes;
    }
}
