/*
 * Reports every call named notify that takes no arguments, whatever its receiver, as a defect
 * placed at the call's start. One anonymous AST visitor walks the whole compilation unit and saves
 * a defect for each hit, and the method then returns the base class's defect list for the current
 * file.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.concurrent;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Description: detect[Thread Synchronization] using notify()
 */
public class DoNotUseNotifyFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                String methodName = node.getName().getIdentifier();
                // Only the name and the argument count decide: notify() and lock.notify() both
                // match, while notifyAll() or a one-argument notify(x) do not.
                if (methodName.equals("notify") && node.arguments().isEmpty()) {
                    int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                    // JDT columns are zero-based, so adding one reports a one-based column.
                    int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                    saveDefectInstance(instance);
                }
                // The default visit returns true, so calls nested inside this call's arguments are
                // still visited.
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first request and cached in the inherited fixerInfo field; the local of the
        // same name shadows that field until the assignment.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.DO_NOT_USE_NOTIFY;
            fixerInfo.description = DefectFixerType4Java.DO_NOT_USE_NOTIFY.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
