/*
 * Gathers, for one guided location, the AST nodes of defect lines and guided lines keyed by line
 * number, together with context, and turns them into a GuidedTemplate. The tree maps keep lines in
 * ascending order, so snippets and templates follow source order, and adding a line number twice
 * replaces its node. abstractBy copies the context and strips comments from each line's source
 * text before reformatting it. It then stores blank-free indices, which FixPatternSimpleMiner
 * groups by, and hands the template to the template's own abstractBy.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.safefunccheckedreturn;

import com.google.common.collect.Maps;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.utils.RegexUtil;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.eclipse.cdt.core.dom.ast.IASTNode;

@Deprecated
public class GuidedInstance {
    private String projectName;
    private String guidedType;

    private String message;

    private String filePath;

    //上下文信息
    private Context context = new Context();

    private Map<Integer, IASTNode> rawDefectLines = Maps.newTreeMap();
    private Map<Integer, IASTNode> rawGuidedLines = Maps.newTreeMap();
    private Integer mainGuidedLine;

    public String getGuidedCode() {
        return getCodeSnippet(rawGuidedLines);
    }

    public String getDefectCode() {
        return getCodeSnippet(rawDefectLines);
    }

    /**
     * Context entries go into the template's own context before any code lines are added.
     */
    public GuidedTemplate abstractBy(ContextType... abstractTypes) {
        GuidedTemplate template = new GuidedTemplate();
        // template context继承实例context信息
        for (Map.Entry<String, List<Object>> entry : context.getAll().entrySet()) {
            template.getContext().add(entry.getKey(), entry.getValue());
        }

        // template的defectTemplate和guidedTemplate都去掉注释
        // 添加guidedTemplate
        for (Map.Entry<Integer, IASTNode> entry : rawGuidedLines.entrySet()) {
            String code = entry.getValue().getRawSignature();
            code = RegexUtil.removeComments(code);
            code = StringUtil.formatByIndent(code, "");
            template.addGuidedTemplateLine(code);
        }

        // 添加defectTemplate
        for (Map.Entry<Integer, IASTNode> entry : rawDefectLines.entrySet()) {
            String code = entry.getValue().getRawSignature();
            code = RegexUtil.removeComments(code);
            code = StringUtil.formatByIndent(code, "");
            template.addDefectTemplateLine(code);
        }

        // The indices are computed here from the unabstracted lines, before the template's
        // abstractBy runs with the given types.
        template.setDefectTemplateIndex(RegexUtil.removeBlanks(template.getDefectTemplateCode()));
        template.setGuidedTemplateIndex(RegexUtil.removeBlanks(template.getGuidedTemplateCode()));

        // 根据抽象类型，对模板进行抽象
        return template.abstractBy(abstractTypes);
    }

    public void addRawGuidedLine(int lineNum, IASTNode guidedASTNode) {
        rawGuidedLines.put(lineNum, guidedASTNode);
    }

    public void addRawDefectLine(int lineNum, IASTNode defectNode) {
        rawDefectLines.put(lineNum, defectNode);
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getGuidedType() {
        return guidedType;
    }

    public void setGuidedType(String guidedType) {
        this.guidedType = guidedType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Integer getMainGuidedLine() {
        return mainGuidedLine;
    }

    public void setMainGuidedLine(Integer mainGuidedLine) {
        this.mainGuidedLine = mainGuidedLine;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Keeps the raw source text with comments, unlike abstractBy; an empty map yields an empty
     * string.
     */
    private String getCodeSnippet(Map<Integer, IASTNode> astNodes) {
        StringJoiner joiner = new StringJoiner(System.lineSeparator());
        for (Map.Entry<Integer, IASTNode> entry : astNodes.entrySet()) {
            joiner.add(entry.getValue().getRawSignature());
        }
        return joiner.toString();
    }

    /**
     * Formats path, main line and first recorded SafeFuncCallId value, e.g. "a.c->42->x", with
     * null printed for any unset part.
     */
    public String getInfo() {
        return this.filePath + "->" + this.mainGuidedLine + "->" + this.context.getFirst(ContextType.SafeFuncCallId.name());
    }
}
