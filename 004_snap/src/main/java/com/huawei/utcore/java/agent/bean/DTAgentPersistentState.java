package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import lombok.Data;

/**
 * What the DT agent keeps about the task of a project: the source file and the selected methods,
 * the test file contents before and after, counts and how the task ended.
 */
@Data
public class DTAgentPersistentState {
    /**
     * Absolute path of the source file under test.
     */
    private String filePath = "";

    /**
     * The selected methods: display signature ("Inner#name(int, String)" for a nested class) to
     * its parameter types.
     */
    private JSONObject selectedMethods = new JSONObject(true);

    private String oriTestFileContent = "";

    private String finalTestFileContent = "";

    private String writeToFileContent = "";

    private String taskEndProcess = "";

    private String codeGenerateModelId = "";

    private int codeGenerateCaseNums;

    private int utAcceptedCasesCount;

    private boolean rejectDot;

    /**
     * The user's rules for generated tests (from the page's DT-agent settings).
     */
    private JSONObject rulesConfig = new JSONObject();

    public static DTAgentPersistentState getInstance(Project project) {
        return project.getService(DTAgentPersistentState.class);
    }

    /**
     * Forgets the previous task.
     */
    public void reset() {
        filePath = "";
        selectedMethods = new JSONObject(true);
        oriTestFileContent = "";
        finalTestFileContent = "";
        writeToFileContent = "";
        taskEndProcess = "";
        codeGenerateCaseNums = 0;
        utAcceptedCasesCount = 0;
        rejectDot = false;
    }

    /**
     * The nested classes of the selected methods ("" for a top-level class), in selection order.
     */
    public static JSONArray collectInnerClassName(Project project) {
        JSONArray result = new JSONArray();
        getInstance(project).getSelectedMethods().keySet().forEach(key ->
                result.add(key.contains("#") ? key.substring(0, key.indexOf('#')) : ""));
        return result;
    }

    /**
     * The names of the selected methods, in selection order.
     */
    public static JSONArray collectMethodName(Project project) {
        JSONArray result = new JSONArray();
        getInstance(project).getSelectedMethods().keySet().forEach(key -> {
            String name = key.contains("#") ? key.substring(key.indexOf('#') + 1) : key;
            result.add(name.contains("(") ? name.substring(0, name.indexOf('(')) : name);
        });
        return result;
    }

    /**
     * The parameter types of the selected methods, in selection order.
     */
    public static JSONArray collectParamTypes(Project project) {
        JSONArray result = new JSONArray();
        getInstance(project).getSelectedMethods().values().forEach(result::add);
        return result;
    }
}
