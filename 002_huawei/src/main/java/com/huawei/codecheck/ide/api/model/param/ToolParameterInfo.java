package com.huawei.codecheck.ide.api.model.param;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 *
 * 工具的入参信息
 */
@Data
public class ToolParameterInfo {
    private String projectRoot;
    private List<String> sourceFiles;
    private List<ToolRuleSetInfo> ruleSets;
    private List<ModelInfo> models;
    private Map<String, String> parameters;
    private String reportDirPath;
    private String toolPath;
    /**
     * Stays 0 if never set; no lower or upper bound is checked here.
     */
    private int concurrentNumber;

    /**
     * getter
     *
     * @return projectRoot
     */
    public String getProjectRoot() {
        return projectRoot;
    }

    /**
     * getter
     *
     * @return sourceFiles
     */
    public List<String> getSourceFiles() {
        // Returns the stored list itself, not a copy, so changes made by the caller alter this
        // object.
        return sourceFiles;
    }

    /**
     * getter
     *
     * @return ruleSets
     */
    public List<ToolRuleSetInfo> getRuleSets() {
        return ruleSets;
    }

    /**
     * getter
     *
     * @return models
     */
    public List<ModelInfo> getModels() {
        return models;
    }

    /**
     * getter
     *
     * @return parameters
     */
    public Map<String, String> getParameters() {
        // Returns the same map instance that was set, or null if none was.
        return parameters;
    }

    /**
     * getter
     *
     * @return reportDirPath
     */
    public String getReportDirPath() {
        return reportDirPath;
    }

    /**
     * getter
     *
     * @return toolPath
     */
    public String getToolPath() {
        return toolPath;
    }

    /**
     * getter
     *
     * @return concurrentNumber
     */
    public int getConcurrentNumber() {
        return concurrentNumber;
    }

    /**
     * setter
     *
     * @param projectRoot projectRoot
     */
    public void setProjectRoot(String projectRoot) {
        this.projectRoot = projectRoot;
    }

    /**
     * setter
     *
     * @param sourceFiles sourceFiles
     */
    public void setSourceFiles(List<String> sourceFiles) {
        // Keeps the caller's reference, so later changes to that list show up here.
        this.sourceFiles = sourceFiles;
    }

    /**
     * setter
     *
     * @param ruleSets ruleSets
     */
    public void setRuleSets(List<ToolRuleSetInfo> ruleSets) {
        this.ruleSets = ruleSets;
    }

    /**
     * setter
     *
     * @param models models
     */
    public void setModels(List<ModelInfo> models) {
        this.models = models;
    }

    /**
     * setter
     *
     * @param parameters parameters
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * setter
     *
     * @param reportDirPath reportDirPath
     */
    public void setReportDirPath(String reportDirPath) {
        this.reportDirPath = reportDirPath;
    }

    /**
     * setter
     *
     * @param toolPath toolPath
     */
    public void setToolPath(String toolPath) {
        this.toolPath = toolPath;
    }

    /**
     * setter
     *
     * @param concurrentNumber concurrentNumber
     */
    public void setConcurrentNumber(int concurrentNumber) {
        this.concurrentNumber = concurrentNumber;
    }

}
