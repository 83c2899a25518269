/*
 * Reports each source line that holds a dynamic_cast expression. check walks the CDT AST
 * recursively from the translation unit and gathers the start lines of matching casts. It then
 * saves one defect per line, in ascending order, with the fixer description as the message.
 * detectDefectsForFileModel returns the defects gathered for the current file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.dynamiccast;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;

public class NoUseDynamicCastChecker extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        // A TreeSet drops duplicates, so two casts on one line give a single defect, and it keeps
        // the lines sorted.
        Set<Integer> invalidLineSet = new TreeSet<>();
        checkNode(fileModel.getAstTranlationUnit(), invalidLineSet);
        for (Integer ele : invalidLineSet) {
            saveDefectInstance(ele.intValue(), getFixerInfo().getDescription());
        }
    }

    private void checkNode(IASTNode parent, Set<Integer> invalidLineSet) {
        // Casts are matched on their raw source text and their children are not walked. A
        // dynamic_cast nested in another cast still counts, because it lies in the outer cast's
        // text, and it is reported on the outer cast's start line.
        if (parent instanceof IASTCastExpression) {
            IASTCastExpression node = (IASTCastExpression) parent;
            if (node.getRawSignature().contains("dynamic_cast")) {
                invalidLineSet.add(node.getFileLocation().getStartingLineNumber());
            }
        } else {
            IASTNode[] nodes = parent.getChildren();
            for (IASTNode node : nodes) {
                checkNode(node, invalidLineSet);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_NO_USE_DYNAMIC_CAST;
            info.description = "Avoid using dynamic_cast.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
