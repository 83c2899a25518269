/*
 * Reports every function definition that contains any goto, at the function's first line, with the
 * count and the sorted goto lines. checkFunDefine searches the whole tree for definitions. check
 * gathers the start line of each goto inside one definition into a list, which checkFunDefine then
 * judges and formats into the message.
 */
package com.huawei.codebot.analyzer.cxx.his;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the number of goto statements in each function.
 */
public class FunctionGotoNumberChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(FunctionGotoNumberChecker.class);
    /**
     * With a limit of 0, a single goto is already a defect.
     */
    private static final int GOTO_MAX_NUMBER = 0;
    private static final String EXTRA_MESSAGE = "The number is %d, at: %s";

    /**
     * Other nodes are searched for definitions too, so those inside a namespace, a linkage block
     * or a class body are checked as well.
     */
    private void checkFunDefine(IASTNode Node) {
        IASTNode[] children = Node.getChildren();
        for (IASTNode node : children) {
            if (!(node instanceof IASTFunctionDefinition)) {
                checkFunDefine(node);
                continue;
            } else {
                ArrayList<Integer> lineNum = new ArrayList<>();
                // The list is fresh for each definition; check does not stop at nested
                // definitions, so gotos in a definition inside this one count toward this one.
                check(node, lineNum);
                if (lineNum.size() > GOTO_MAX_NUMBER) {
                    // Sorting keeps the message in ascending line order: gotos found at 40 and 25
                    // give "The number is 2, at: [25, 40]".
                    Collections.sort(lineNum);
                    String defectMsg = getFixerInfo().getDescription()
                            + String.format(Locale.ENGLISH, EXTRA_MESSAGE, lineNum.size(), lineNum);
                    // Save the defect instance.
                    saveDefectInstance(node.getFileLocation().getStartingLineNumber(), defectMsg);
                }
            }
        }
    }

    private void check(IASTNode Node, ArrayList lineNum) {
        // Only the goto's own line is recorded; its children are not searched.
        if (Node instanceof IASTGotoStatement) {
            lineNum.add(Node.getFileLocation().getStartingLineNumber());
        } else {
            IASTNode[] children = Node.getChildren();
            for (IASTNode child : children) {
                check(child, lineNum);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        checkFunDefine(fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_GOTO_NUMBER;
            info.description = "The number of unconditional jumps must be 0.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
