/*
 * Finds namespace definitions whose names are in the configured list, and lines that qualify names
 * with those namespaces, and reports each as an auto-fixed defect. detectDefectsForFileModel
 * clears the shared lineNumbers map and lets the recursive AST walk fill it with the start and end
 * lines of matching namespace blocks. It turns those ranges into defects, then scans every source
 * line as text for qualified uses and rewrites them. saveDefectInstance builds both kinds of
 * defect.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.deletenamespace;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamespaceDefinition;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTNamespaceDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class DeleteNameSpaceFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(DeleteNameSpaceFixer.class);

    /**
     * Names read from the "deleteNameSpaceList" key; when the key is missing the list is empty and
     * nothing is found.
     */
    private List<String> deleteNameSpace;
    /**
     * Maps the start line to the end line of each matching namespace block in the current file,
     * using 1-based CDT line numbers. The walk and deleteLines share it, so it must be cleared for
     * each file.
     */
    private Map<Integer, Integer> lineNumbers = new HashMap<>();

    public DeleteNameSpaceFixer() throws CodeBotRuntimeException {
        deleteNameSpace = DeleteNameSpaceConfig.get().getDeleteNameSpaceConfig("deleteNameSpaceList");
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.DELETE_NAMESPACE;
            info.description = "Contoso特定修复:删除特定namespace 和引用的地方";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        List<DefectInstance> defectInstances = new ArrayList<>();

        // 获取根结点
        IASTNode rootNode = fileModel.getAstTranlationUnit();
        // 获取根结点的孩子结点
        IASTNode[] childrenNode = rootNode.getChildren();

        // 用于保存需要修复的defect
        List<DefectInstance> returnInstances = new ArrayList<>();

        // 寻找需要删除的namespace域
        lineNumbers.clear();
        // The map is cleared just above so ranges from the previous file are not reported again;
        // the walk must fill it before deleteLines reads it.
        deleteNameSpace(childrenNode, fileModel);
        
        if (lineNumbers.size() > 0) {
            // 删除namespace域
            returnInstances = deleteLines(lineNumbers, fileModel);
        }

        if (returnInstances != null && returnInstances.size() > 0) {
            defectInstances.addAll(returnInstances);
        }

        if (logger.isInfoEnabled()) {
            logger.info("lineNumbers: " + lineNumbers);
        }

        // This text pass does not depend on the AST walk, so a line inside a deleted block that
        // also uses a listed namespace can give a second defect.
        List<DefectInstance> referenceReturnInstance = new ArrayList<>();
        referenceReturnInstance = deleteNameSpaceUse(fileModel);

        if (referenceReturnInstance != null && referenceReturnInstance.size() > 0) {
            defectInstances.addAll(referenceReturnInstance);
        }

        return defectInstances;
    }

    /**
     * 函数方法介绍：删除调用namespace的地方
     */
    private List<DefectInstance> deleteNameSpaceUse(CxxFileModel fileModel) {
        List<DefectInstance> returnInstances = new ArrayList<>();

        List<String> fileLines = fileModel.getFileLines();
        for (int i = 0; i < fileLines.size(); i++) {
            // 判断源文件行是否存在需要删除的namespace
            String fileLine = fileLines.get(i);
            // hasNamespace is a plain substring test and acts only as a prefilter. For example,
            // "namespace bar {" passes it for "bar", but returnFixdLine finds neither "::bar" nor
            // "bar::", returns an empty string, and no defect is saved. i + 1 turns the 0-based
            // index into a line number.
            if (hasNamespace(fileLine, deleteNameSpace)) {
                //删除命名空间
                String fixedLines = returnFixdLine(fileLine, deleteNameSpace);

                // An empty result means nothing changed; a line that becomes wholly empty after
                // removal is skipped as well.
                if (StringUtils.isNotEmpty(fixedLines)) {
                    returnInstances.addAll(saveDefectInstance(fileModel, i + 1, fixedLines, -1, null));
                }
            }
        }
        return returnInstances;
    }

    /**
     * 函数方法介绍：判断是否存在namespace
     */
    private boolean hasNamespace(String fileLine, List<String> deleteNameSpace) {
        for (String namespace : deleteNameSpace) {
            int findNameSpace = fileLine.indexOf(namespace);
            if (findNameSpace != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 函数方法介绍：返回删除后的行
     */
    private String returnFixdLine(String fileLine, List<String> deleteNameSpace) {
        String fixedLine = fileLine;
        for (String namespace : deleteNameSpace) {
            // Greedy group 1 makes each pattern match the last occurrence, and each namespace is
            // applied once per call. For "  foo::bar::x();" with "bar", the first pattern keeps "
            // foo" and "::x();", giving "  foo::x();". For "bar::x();" only the second pattern
            // matches, giving "x();".
            final Pattern patternStart = Pattern.compile("(^.*)(::" + namespace + ")(.*)");
            final Pattern patternEnd = Pattern.compile("(^.*)(" + namespace + "::)(.*)");
            final Matcher matcherStart = patternStart.matcher(fixedLine);
            final Matcher matcherEnd = patternEnd.matcher(fixedLine);
            String contentBefore = "";
            String shouldDelete = "";
            String contentAfter = "";

            if (matcherStart.matches()) {
                contentBefore = matcherStart.group(1);
                shouldDelete = matcherStart.group(2);
                contentAfter = matcherStart.group(3);
                fixedLine = contentBefore + contentAfter;
            } else if (matcherEnd.matches()) {
                contentBefore = matcherEnd.group(1);
                shouldDelete = matcherEnd.group(2);
                contentAfter = matcherEnd.group(3);
                fixedLine = contentBefore + contentAfter;
            }
        }
        // An unchanged line yields an empty string, which deleteNameSpaceUse treats as no defect.
        return fixedLine.equals(fileLine) ? "" : fixedLine;
    }

    /**
     * 函数方法介绍：递归遍历AST寻找需要删除的namespace域
     */
    private void deleteNameSpace (IASTNode[] childrenNode, CxxFileModel fileModel) {
        IASTNode[] childrenNodes = childrenNode;

        if (childrenNodes.length > 0) {
            for (IASTNode children : childrenNodes) {

                // A matching namespace records its range, but its children are still walked, so
                // matching namespaces nested inside it are recorded too.
                if (children instanceof ICPPASTNamespaceDefinition) {
                    // 获取节点名称
                    IASTName iastName = ((CPPASTNamespaceDefinition) children).getName();
                    if (deleteNameSpace.contains(iastName.toString())) {
                        // 获取到了需要删除的namespace域
                        int startLine = children.getFileLocation().getStartingLineNumber();
                        int endLine = children.getFileLocation().getEndingLineNumber();
                        lineNumbers.put(startLine, endLine);
                    }

                    IASTNode[] declarations = children.getChildren();
                    // 递归查找子节点
                    if (declarations.length > 0) {
                        childrenNodes = declarations;
                        deleteNameSpace(childrenNodes, fileModel);
                    }
                } else {
                    // 获取当前节点的孩子结点
                    IASTNode[] declarations = children.getChildren();

                    // 递归查找子节点
                    if (declarations.length > 0) {
                        childrenNodes = declarations;
                        deleteNameSpace(childrenNodes, fileModel);
                    }
                }
            }
        }
    }

    /**
     * 函数方法介绍：删除命名空间所在行和命名空间的内容
     */
    private List<DefectInstance> deleteLines(Map<Integer, Integer> lineNumbers, CxxFileModel fileModel) {
        List<DefectInstance> returnInstances = new ArrayList<>();

        for (Map.Entry<Integer, Integer> entry : lineNumbers.entrySet()) {
            int startLine = entry.getKey();
            int endLine = entry.getValue();

            // CDT line numbers are 1-based and the line list is 0-based, hence endLine - 1; the
            // closing line's text goes on as symbolContent.
            String symbolContent = fileModel.getFileLines().get(endLine - 1);
            returnInstances.addAll(saveDefectInstance(fileModel, startLine, null, endLine, symbolContent));
        }

        return returnInstances;
    }

    /**
     * saveDefectInstance: 保存defect
     */
    private List<DefectInstance> saveDefectInstance(CxxFileModel fileModel, int buggyLineNumber,
                                                    String fixedLineContent, int fixOnlyLineNumber, String symbolContent) {
        DefectInstance defectInstance = new DefectInstance();
        defectInstance.setDefectType(this.getFixerInfo().type.toString());
        defectInstance.setMessage(this.getFixerInfo().description);
        defectInstance.setMainBuggyLineNumber(buggyLineNumber);
        defectInstance.setMainBuggyFilePath(fileModel.filePath);
        defectInstance.setMainFixedFilePath(fileModel.filePath);
        defectInstance.setMainFixedLineNumber(buggyLineNumber);
        // A namespace range passes null as the fixed content of its start line; a qualified use
        // passes the rewritten text.
        CxxCodeUtils.updateLine(defectInstance, buggyLineNumber, fixedLineContent);
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());

        // Only namespace ranges pass a positive line and closing-line text. That line is first set
        // to its own content and then marked deleted, so the defect also covers the closing line;
        // uses pass -1 and null and skip this step.
        if (symbolContent != null && fixOnlyLineNumber > 0) {
            CxxCodeUtils.updateLine(defectInstance, fixOnlyLineNumber, symbolContent);
            CxxCodeUtils.deleteLines(defectInstance, fixOnlyLineNumber, fixOnlyLineNumber);
        }

        List<DefectInstance> returnInstances = new ArrayList<>();
        returnInstances.add(defectInstance);
        return returnInstances;
    }
}
