package com.huawei.codecheck.uccp.api.bean.defect;

import java.util.List;

/**
 * define the struct of the checking result.
 */
public class DefectResult {
    private List<DefectInfo> defects;

    private List<String> errorMsgs;

    /**
     * Stays null when the two-argument constructor is used.
     */
    private String metricReportPath;

    /**
     * DefectResult construct method.
     *
     * @param defects   defect list.
     * @param errorMsgs error message list.
     */
    public DefectResult(List<DefectInfo> defects, List<String> errorMsgs) {
        // Both lists are kept as given, without copy or null check; the getters hand back the same
        // objects.
        this.defects = defects;
        this.errorMsgs = errorMsgs;
    }

    /**
     * DefectResult construct method, with metric report path.
     *
     * @param defects          defect list.
     * @param errorMsgs        error message list.
     * @param metricReportPath the path to metric report.
     */
    public DefectResult(List<DefectInfo> defects, List<String> errorMsgs, String metricReportPath) {
        this.defects = defects;
        this.errorMsgs = errorMsgs;
        this.metricReportPath = metricReportPath;
    }

    /**
     * getter of defects.
     *
     * @return defects.
     */
    public List<DefectInfo> getDefects() {
        return defects;
    }

    /**
     * getter of errorMsgs.
     *
     * @return errorMsgs.
     */
    public List<String> getErrorMsgs() {
        return errorMsgs;
    }

    /**
     * getter of metric report path.
     *
     * @return metric report path.
     */
    public String getMetricReportPath() {
        return metricReportPath;
    }
}
