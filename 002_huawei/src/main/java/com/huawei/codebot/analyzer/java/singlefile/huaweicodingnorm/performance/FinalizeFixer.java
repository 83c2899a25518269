/*
 * Reports every zero-argument call named finalize, whether written as obj.finalize(), finalize()
 * or super.finalize(). One visitor walks the compilation unit and sends both kinds of method call
 * to checkFinalize, which saves a defect at the method name's position for each match. The
 * collected defects are then returned.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.performance;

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
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;

/**
 * 不能使用finalize
 */
public class FinalizeFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // JDT models super.finalize() as a SuperMethodInvocation, not a MethodInvocation, so both
        // visits are needed; returning super.visit keeps descending into nested calls.
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                checkFinalize(compilationUnit, node.getName(), node.arguments());
                return super.visit(node);
            }

            @Override
            public boolean visit(SuperMethodInvocation node) {
                checkFinalize(compilationUnit, node.getName(), node.arguments());
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * Matches by name and argument count only, so finalize() on any receiver counts, while
     * finalize(x) does not.
     */
    private void checkFinalize(CompilationUnit compilationUnit, SimpleName simpleName,
                               List<ASTNode> arguments) {
        if (simpleName.getIdentifier().equals("finalize") && arguments.size() == 0) {
            int bugLineNum = compilationUnit.getLineNumber(simpleName.getStartPosition());
            // JDT columns are zero-based and lines one-based, so a name at column 8 is reported as
            // column 9.
            int bugColumnNum = compilationUnit.getColumnNumber(simpleName.getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(
                    bugLineNum, bugLineNum, bugColumnNum);
            instance.setMessage("Do not use 'finalize'");
            saveDefectInstance(instance);
        }
    }
    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and reused afterwards; the local variable shadows the inherited
        // field, so only the assignment to this.fixerInfo caches it.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FINALIZE;
            fixerInfo.description = DefectFixerType4Java.FINALIZE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
