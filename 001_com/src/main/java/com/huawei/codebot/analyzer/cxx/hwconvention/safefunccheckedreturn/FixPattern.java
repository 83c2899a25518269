/*
 * Holds one mined fix: the defect template index it applies to, the fixed code lines, its context,
 * and how often and in what share that fix was seen. FixPatternSimpleMiner fills every field
 * except scope, and getInfo and getFixedTemplateCode render the pattern as text.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.safefunccheckedreturn;

import com.google.common.collect.Lists;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.utils.StringUtil;

import java.io.Serializable;
import java.util.List;

@Deprecated
public class FixPattern implements Serializable {
    private static final long serialVersionUID = -7131395841571029448L;

    //修复模式适用的范围
    private String scope;

    //适用缺陷模板的索引
    private String defectTemplateIndex;

    //修复后代码模板
    private List<String> fixedTemplateLines = Lists.newArrayList();

    //当前模板对应的fixedtemplate上下文信息
    private Context context = new Context();

    //修复模板出现的次数
    private int count;

    //修复模板占所有模板修复的比例
    private double ratio;

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getDefectTemplateIndex() {
        return defectTemplateIndex;
    }

    public void setDefectTemplateIndex(String defectTemplateIndex) {
        this.defectTemplateIndex = defectTemplateIndex;
    }

    /**
     * Returns the live list, so a caller's changes to it alter this pattern.
     */
    public List<String> getFixedTemplateLines() {
        return fixedTemplateLines;
    }

    /**
     * The lines are joined with System.lineSeparator(), so the text depends on the platform the
     * code runs on.
     */
    public String getFixedTemplateCode(){
        return StringUtil.join(System.lineSeparator(), fixedTemplateLines);
    }

    public void addFixedTemplateLine(String fixedTemplateLine) {
        fixedTemplateLines.add(fixedTemplateLine);
    }

    /**
     * A null or empty list is ignored; otherwise the lines are appended after those already
     * present and replace none of them.
     */
    public void addFixedTemplateLines(List<String> fixedTemplateLines) {
        if (fixedTemplateLines == null || fixedTemplateLines.size() == 0) {
            return;
        }
        this.fixedTemplateLines.addAll(fixedTemplateLines);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int occurance) {
        this.count = occurance;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Formats as [scope/ratio/count] -> code, for example "[null/0.75/3] -> ..." when setScope was
     * never called.
     */
    public String getInfo() {
        return "[" + this.getScope() + "/" +
                this.getRatio() + "/" +
                this.getCount() + "] -> " +
                this.getFixedTemplateCode();
    }

    @Override
    public String toString() {
        return "FixPattern{" +
                "scope='" + scope + '\'' +
                ", defectTemplateIndex='" + defectTemplateIndex + '\'' +
                ", fixedTemplateLines=" + fixedTemplateLines +
                ", context=" + context +
                ", count=" + count +
                ", ratio=" + ratio +
                '}';
    }
}
