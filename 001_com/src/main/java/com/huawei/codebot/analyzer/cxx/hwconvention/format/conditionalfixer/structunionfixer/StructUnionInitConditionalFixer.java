/*
 * Detects struct or union initializers that put several designated members on one source line. It
 * walks the file's AST and groups designated initializers by their starting line. A line is a
 * defect when at least two of its initializers share the same parent node. For each such line it
 * saves a defect instance and records the closed line span of the enclosing declarations in
 * defectStructUnionRangeList.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.structunionfixer;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.c.ICASTDesignatedInitializer;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTDesignatedInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructUnionInitConditionalFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(StructUnionInitConditionalFixer.class);
    /**
     * Closed [start line, end line] spans of declarations that hold same-line sibling designated
     * initializers. check appends one span per defect line that has an enclosing declaration.
     */
    private List<Range> defectStructUnionRangeList = new ArrayList<>();

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily on first call and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_STRUCT_UNION_FIELD_INIT;
            info.description =
                    "When struct and union members are initialized, each member is initialized on a separate line.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        IASTTranslationUnit astTranlationUnit = fileModel.getAstTranlationUnit();
        // check must run first, because saveDefectInstance is what fills the instances returned
        // next.
        check(astTranlationUnit);
        return getCurrentFileDefectInstances();
    }

    private void check(IASTTranslationUnit astTranlationUnit) {
        Multimap<Integer, IASTInitializer> desigInitNodeMap = getAllDesigInitNodes(astTranlationUnit);

        for (Integer lineNo : desigInitNodeMap.keySet()) {
            List<IASTInitializer> desigInitNodes = (List<IASTInitializer>) desigInitNodeMap.get(lineNo);

            // For example, ".a = 1, .b = 2" written on one line inside one initializer list puts
            // two nodes with the same parent under that line.
            if (areBrotherNodesSameLine(desigInitNodes)) {
                // save the defect instance
                saveDefectInstance(lineNo, "");

                //get the range of format
                List<Integer> defectRange = getForamtRange(desigInitNodes);
                // no enclosing declaration found, so there is no range to format
                if (defectRange.size() < 2) {
                    continue;
                }
                Range<Integer> range = Range.closed(defectRange.get(0), defectRange.get(1));
                defectStructUnionRangeList.add(range);
            }
        }
    }

    private List<Integer> getForamtRange(List<IASTInitializer> desigInitNodes) {
        List<Integer> largestRange = new ArrayList<>(); // first fill start line, then end line

        for (int i = 0; i < desigInitNodes.size(); i++) {
            IASTInitializer designatedInitializer = desigInitNodes.get(i);

            // find declaration and save the range
            IASTNode parentNode = designatedInitializer.getParent();
            // The loop ends at a null parent when no simple declaration encloses the initializer,
            // and that node is then skipped.
            while (parentNode != null && !(parentNode instanceof IASTSimpleDeclaration)) {
                parentNode = parentNode.getParent();
            }

            if (parentNode != null) {
                int startLine = parentNode.getFileLocation().getStartingLineNumber();
                int engLine = parentNode.getFileLocation().getEndingLineNumber();

                // The first declaration found seeds both the start and end entries.
                if (largestRange.size() == 0) {
                    largestRange.add(startLine);
                    largestRange.add(engLine);
                } else {
                    if (startLine < largestRange.get(0)) {
                        largestRange.set(0, startLine);
                    }

                    if (engLine > largestRange.get(1)) {
                        largestRange.set(1, engLine);
                    }
                }
            }

        }

        return largestRange;
    }

    /**
     * Compares every pair of parents by identity. All nodes passed in share a start line, so a
     * shared parent means sibling initializers on one line.
     */
    private boolean areBrotherNodesSameLine(List<IASTInitializer> desigInitNodes) {
        // check descendant node, if they are siling, and have the smae parent,
        // then two nodes are on the same line
        if (desigInitNodes.size() <= 1) {
            // A lone initializer on a line cannot have a same-line sibling.
            return false;
        }

        for (int i = 0; i < desigInitNodes.size(); i++) {
            IASTNode parentNode1 = desigInitNodes.get(i).getParent();
            for (int j = i + 1; j < desigInitNodes.size(); j++) {
                IASTNode parentNode2 = desigInitNodes.get(j).getParent();
                if (parentNode1 == parentNode2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first traversal with an explicit stack instead of recursion. The visit order inside a
     * line's group does not affect the callers, which compare all pairs and take a min and max.
     */
    private Multimap<Integer, IASTInitializer> getAllDesigInitNodes(IASTTranslationUnit astTranlationUnit) {
        Multimap<Integer, IASTInitializer> desigInitNodeMap = ArrayListMultimap.create();
        Stack<IASTNode> nodeStack = new Stack<IASTNode>();
        nodeStack.push(astTranlationUnit);

        while (!nodeStack.empty()) {
            IASTNode currentNode = nodeStack.pop();

            // Covers both the C and the C++ designated-initializer node kinds.
            if (currentNode instanceof ICASTDesignatedInitializer || currentNode instanceof ICPPASTDesignatedInitializer) {
                IASTInitializer designatedInitializer = (IASTInitializer)currentNode;
                // Keyed only by starting line, so an initializer spanning several lines is grouped
                // under its first line.
                int nodeStartLine = designatedInitializer.getFileLocation().getStartingLineNumber();

                desigInitNodeMap.put(nodeStartLine, designatedInitializer);
            }

            for (IASTNode child: currentNode.getChildren()) {
                nodeStack.push(child);
            }
        }
        return desigInitNodeMap;
    }

}
