package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * check kernel rule 4:goto标签命名要准确，避免err1:和err2:这种命名
 */
public class GotoLabelTooSimpleChecker extends CxxGenericDefectFixer {
    /**
     * logger of the class.
     */
    private static final Logger logger = LoggerFactory.getLogger(GotoLabelTooSimpleChecker.class);

    /**
     * to judge whether the goto label name is too simple.
     */
    private static final int GOTO_LABEL_MAX_LENGTH = 5;

    /**
     * error line numbers.
     */
    private Set<Integer> errorLines = new HashSet<>();

    /**
     * save error violation of too simple goto label statement.
     * @param line goto label statement line.
     */
    private void saveViolationItem(final Integer line) {
        // Each line is reported at most once, even when several goto statements share it.
        if (errorLines.contains(line)) {
            return;
        }
        errorLines.add(line);
        String defectMsg = this.getFixerInfo().getDescription();
        saveDefectInstance(line, defectMsg);
    }

    /**
     * check goto label length and last character.
     * @param Node iterating node.
     */
    private void check(final IASTNode Node) {
        // Only goto statements are examined, and the goto's own line is reported, not the label's.
        // A goto node's children are not searched.
        if (Node instanceof IASTGotoStatement) {
            IASTGotoStatement gotoState = (IASTGotoStatement) Node;
            String gotoLabelName = gotoState.getName().toString();
            // A label is flagged only when it is shorter than GOTO_LABEL_MAX_LENGTH and ends in a
            // digit. "err1" is flagged, while "out_err1" (too long) and "err" (no digit) are not.
            if (gotoLabelName.length() < GOTO_LABEL_MAX_LENGTH && Character
                    .isDigit(gotoLabelName.charAt(gotoLabelName.length() - 1))) {
                saveViolationItem(Node.getFileLocation().getStartingLineNumber());
            }

        } else {
            IASTNode[] children = Node.getChildren();
            for (IASTNode child : children) {
                check(child);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        errorLines.clear();
        this.check(fileModel.getAstTranlationUnit());
        return this.getCurrentFileDefectInstances();
    }

    /**
     * get fixer information of defect type and description.
     * @return fixer information
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_GOTO_LABEL_TOO_SIMPLE;
            info.description = "kernel规范4:goto标签命名要准确，避免err1:和err2:这种命名";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
