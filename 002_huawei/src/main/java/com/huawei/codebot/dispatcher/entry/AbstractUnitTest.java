/*
 * Runs a batch of rule test cases through the Java code-check command-line entry. For each fixer
 * type, each file under testcasePath whose name is the type's name followed by "Test" is analyzed
 * and then passed to the subclass's validate. runAnalysis builds the argument list, adds a
 * per-test config file when the file name matches a rule listed in ParamConfig.json, and calls
 * CodeCheckMain4Java.main, which writes a JSON result under outputPath. After every type has been
 * processed, postAnalysis runs once so a subclass can aggregate the outputs. The three path fields
 * are protected and non-final, and they are resolved relative to the working directory.
 */
package com.huawei.codebot.dispatcher.entry;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.utils.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUnitTest {
    private static final Logger log = LoggerFactory.getLogger(AbstractUnitTest.class);

    /**
     * The list is backed by the enum's values array, so the sort in entry reorders it in place
     * without changing its size.
     */
    protected static final List<DefectFixerType4Java> LIST = Arrays.asList(DefectFixerType4Java.values());

    protected String testcasePath = "testcase";
    protected String outputPath = "output";
    protected String configPath = "config";
    protected boolean outputSarifFormat;

    public void entry() throws IOException {
        // Rules are processed in alphabetical order of their names, not in enum declaration order.
        LIST.sort(Comparator.comparing(DefectFixerType4Java::toString));
        for (DefectFixerType4Java defectFixerType4Java : LIST) {
            List<String> paths = FileUtils.listAllFilesInDirSimple(testcasePath);
            for (String path : paths) {
                File file = new File(path);
                String fileName = file.getName();
                String rule = defectFixerType4Java.toString();
                // matches tests the whole file name as a regex, so the rule "Foo" selects
                // "FooTest.java" but not "FoobarTest.java", because "Test" must follow the rule
                // name directly.
                if (fileName.matches(rule + "Test.*")) {
                    runAnalysis(rule, fileName);
                    validate(rule, fileName);
                }
            }
        }
        // Runs once, after all rules and test files have been analyzed and validated.
        postAnalysis();
    }

    protected abstract void validate(String rule, String fileName) throws IOException;

    /**
     * 后处理，需要子类实现
     *
     * @throws IOException IO异常
     */
    protected abstract void postAnalysis() throws IOException;

    /**
     * Run analysis on Fixer File and produce json file output.
     *
     * @throws IOException IO异常
     */
    protected void runAnalysis(String rule, String fileName) throws IOException {
        // GIVEN rule and file
        File output = new File(outputPath + "/");
        // mkdirs also creates any missing parent directories, and its boolean result is printed.
        if (!output.exists()) {
            System.out.println("mkdir output: " + output.mkdirs());
        }
        String javaPath = new File(testcasePath + "/" + fileName).getCanonicalPath();
        // The JSON result keeps the test file's name with ".java" replaced by ".json", so
        // testcase/FooTest.java produces output/FooTest.json, given as a canonical path.
        String jsonPath = new File(outputPath + "/" + fileName).getCanonicalPath().replace(".java", ".json");

        System.out.println("checking: " + rule);
        List<String> list = getConfigRuleNames();
        // GIVEN ruleset and input path
        List<String> parameterList = getParameterList(jsonPath, rule, javaPath);
        // GIVEN config path
        if (list.stream().anyMatch(x -> fileName.contains(x) && !fileName.contains("NonConstantName"))) {
            // The config file name is the test file name up to its first dot plus ".json", so
            // FooTest.java maps to config/FooTest.json. Names that contain "NonConstantName" never
            // get one, and if the file is missing it is skipped without any message.
            File configfile = new File(configPath + "/" + fileName.substring(0, fileName.indexOf(".")) + ".json");
            if (configfile.exists()) {
                String configfilePath = configfile.getCanonicalPath();
                parameterList.add("-configfile");
                parameterList.add(configfilePath);
            }
        }
        // SARIF output is requested only when a subclass sets this flag before entry runs.
        if (outputSarifFormat) {
            parameterList.add("-outputsarifformat");
        }
        // WHEN run
        CodeCheckMain4Java.main(parameterList.toArray(new String[0]));
    }

    /**
     * Returns a mutable list holding the fixed arguments: the output path, a ruleset of exactly
     * one rule, the single Java file as the repo path, and caller "codecheck". runAnalysis appends
     * optional flags to this list.
     */
    private List<String> getParameterList(String jsonPath, String rule, String javaPath) {
        List<String> parameterList = new ArrayList<>();
        parameterList.add("-outputpath");
        parameterList.add(jsonPath);
        parameterList.add("-ruleset");
        parameterList.add(rule);
        parameterList.add("-repo-path");
        parameterList.add(javaPath);
        parameterList.add("-caller");
        parameterList.add("codecheck");
        return parameterList;
    }

    protected List<String> getConfigRuleNames() {
        List<String> list = new ArrayList<>();
        FileReader paramConfig = null;
        try {
            // Reads the "ruleName" string array from ParamConfig.json. On an IOException the error
            // is logged and the names collected so far are returned, possibly none, in which case
            // runAnalysis adds no config files.
            paramConfig = new FileReader(configPath + "/" + "ParamConfig.json");
            Gson gson = new Gson();
            JsonObject object = gson.fromJson(paramConfig, JsonObject.class);
            JsonArray jsonArray = (JsonArray) object.get("ruleName");
            for (JsonElement element : jsonArray) {
                list.add(element.getAsString());
            }
            paramConfig.close();
        } catch (IOException e) {
            log.error("IOException:" + e.getMessage());
        } finally {
            try {
                if (paramConfig != null) {
                    paramConfig.close();
                }
            } catch (IOException e) {
                log.error("关闭FileReader异常:" + e.getMessage());
            }
        }
        return list;
    }

}
