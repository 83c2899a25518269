/*
 * Walks every switch statement in the file's syntax tree and records one defect, placed at the
 * switch's start, for each switch whose own statement list directly holds another switch
 * statement; the defects gathered for the file are then returned. Inner switches are visited too,
 * so each level is judged on its own.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.control;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SwitchStatement;

public class NestedSwitchFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(SwitchStatement node) {
                List<ASTNode> statements = node.statements();
                // Only direct entries of the switch body are tested: a switch wrapped in a block
                // or an if under a case label is a different node type at this level and is not
                // reported.
                if (statements.stream().anyMatch(x -> x instanceof SwitchStatement)) {
                    int line = compilationUnit.getLineNumber(node.getStartPosition());
                    // JDT columns are zero-based; adding one gives a one-based column.
                    int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
                    DefectInstance defectInstance = createADummyDefectInstance(line, line, bugColumnNum);

                    saveDefectInstance(defectInstance);
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.NESTED_SWITCH;
            fixerInfo.description = DefectFixerType4Java.NESTED_SWITCH.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

}
