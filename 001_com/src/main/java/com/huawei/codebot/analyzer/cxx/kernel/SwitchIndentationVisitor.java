/*
 * Reports case and default labels whose starting column differs from the column where their switch
 * starts. detectDefectsForFileModel clears the reported-line set, and create walks every statement
 * together with the file's source lines. checkSwitchStatement handles only switch statements: it
 * takes the switch column and each label's column from CxxCodeUtils and compares them. A mismatch
 * is recorded once per line through saveViolationItem.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;

/**
 * Switch
 */
public class SwitchIndentationVisitor extends CxxGenericDefectFixer {
    // 对代码中switch语句中case、default语句对齐规定
    // 检测函数为：对switch、case、default语句的起始列做对比
    // 起始列不一致时告警
    private Set<Integer> errorLines = new HashSet<>();

    private void create(CxxFileModel fileModel) {
        // Source lines are read once per file and shared by every check of that file's switch
        // statements.
        List<String> codeList = fileModel.getFileLines();
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                this.shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                SwitchIndentationVisitor.this.checkSwitchStatement(codeList, statement);
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
    }

    private void checkSwitchStatement(List<String> codeList, IASTStatement statement) {
        if (statement instanceof IASTSwitchStatement) {
            IASTNode[] switchNode = statement.getChildren();
            // A switch with no children has no body to inspect.
            if (switchNode.length < 1) {
                return;
            }
            int switchStartingColumn = CxxCodeUtils.getSwitchStartPosition(codeList, statement);
            IASTNode contentNode = switchNode[switchNode.length - 1]; // switch语句的最后一个子节点是语句体，其中存放
                                                                      // case、default语句
            IASTNode[] childNode = contentNode.getChildren();
            for (IASTNode nodeName : childNode) {
                if (nodeName instanceof IASTCaseStatement || nodeName instanceof IASTDefaultStatement) {
                    int startingColumn = CxxCodeUtils.getStartPosition(codeList, nodeName);
                    // If the helper gives 4 for the switch and 8 for a case, the case is reported;
                    // equal columns pass.
                    if (startingColumn != switchStartingColumn) {
                        // The label's own line is reported, so several misaligned labels in one
                        // switch each produce a defect.
                        saveViolationItem(nodeName.getFileLocation().getStartingLineNumber());
                    }
                }
            }
        }
    }

    /**
     * Deduplicates by line within the current file; the set is cleared in
     * detectDefectsForFileModel.
     */
    private void saveViolationItem(Integer line) {
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            String defectMsg = this.getFixerInfo().getDescription();
            this.saveDefectInstance(line, defectMsg);
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        errorLines.clear();
        this.create(fileModel);
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_SWITCH_INDENTATION_KERNEL_SYTLE;
            info.description = "kernel规范14:switch/case对齐缩进";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
