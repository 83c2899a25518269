/*
 * Reports source lines where raw pointers are tied to dynamic allocation. check walks the whole
 * AST with checkNode and collects two kinds of line numbers: those of every new expression, and
 * those of every pointer whose sibling equals-initializer begins with new or calls malloc. Each
 * collected line is then saved once as a defect, with no column.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.usesmartpointer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNewExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTEqualsInitializer;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTPointer;

/**
 * 使用智能指针替代裸指针
 *
 */

public class UseSmartPointerInsteadofOriginPointerChecker extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        // A set, so a line holding several new expressions or flagged pointers is reported once;
        // HashSet iteration means defects are not saved in line order.
        Set<Integer> invalidLineSet = new HashSet<>();
        IASTNode rootNode = fileModel.getAstTranlationUnit();
        checkNode(rootNode, invalidLineSet);
        for (Integer ele : invalidLineSet) {
            saveDefectInstance(ele, getFixerInfo().getDescription());
        }
    }

    private void checkNode(IASTNode node, Set<Integer> invalidLineSet) {
        // The new expression's line is recorded, and its subtree is not visited further.
        if (node instanceof ICPPASTNewExpression) {
            invalidLineSet.add(node.getFileLocation().getStartingLineNumber());
        } else if (node instanceof CPPASTPointer) { // check pointer
            // Nodes that share the pointer's parent are scanned for its initializer, and the
            // pointer's own children are not visited.
            IASTNode[] sameLevelNodes = node.getParent().getChildren();
            // 判断是否为 指针 ＝ new/malloc(...)
            for (IASTNode iNode : sameLevelNodes) {
                String nodeString = iNode.getRawSignature().trim();
                // The tests run on the trimmed raw source text of the initializer, so "malloc("
                // also catches a call wrapped in a cast, such as "(int*)malloc(4)".
                if (iNode instanceof CPPASTEqualsInitializer
                    && (nodeString.startsWith("new") || nodeString.contains("malloc("))) {
                    invalidLineSet.add(node.getFileLocation().getStartingLineNumber());
                    break;
                }
            }
        } else {
            // Any other node is searched recursively through all of its children.
            IASTNode[] nodes = node.getChildren();
            for (IASTNode element : nodes) {
                checkNode(element, invalidLineSet);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field, and its description is the
        // message of every saved defect.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_SMARTPOINTER_INSTEADOF_ORIGINPOINTER;
            info.description = "Use smart pointers instead of a raw pointer to manage resources.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
