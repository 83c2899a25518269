/*
 * Reports each call to interrupt() made on a variable of type Thread or directly on
 * Thread.currentThread(), as a one-line defect at the call's start. A single InvocationVisitor
 * pass over the compilation unit supplies both the variable beans and the raw method invocations
 * that the two filters scan. Defects collect in the inherited per-file list, which is returned at
 * the end.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.concurrent;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class ThreadInterruptFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        // First pass: Thread-typed beans in caller position, whose source is the method invocation
        // they belong to.
        visitor.getVariableBeans()
                .stream()
                .filter(bean -> bean.getType().equals("Thread"))
                .filter(bean -> bean.getPosition() == VariableBean.Position.CALLER)
                .forEach(bean -> {
                    // The cast relies on every caller-position bean having a MethodInvocation as
                    // its source; any other node type would throw ClassCastException here.
                    MethodInvocation invocation = (MethodInvocation) bean.getSource();
                    if (invocation.getName().getIdentifier().equals("interrupt")) {
                        int bugLineNum = compilationUnit.getLineNumber(invocation.getStartPosition());
                        // JDT column numbers start at zero, so +1 gives a one-based column; a call
                        // at the very start of a line reports column 1.
                        int bugColumnNum = compilationUnit.getColumnNumber(invocation.getStartPosition()) + 1;
                        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                        saveDefectInstance(instance);
                    }
                });

        // Second pass catches calls with no Thread-typed variable behind them, such as
        // Thread.currentThread().interrupt(), by matching the receiver's source text exactly.
        visitor.getMethodInvocations()
                .stream()
                .filter(
                        invocation -> {
                            Expression expression = invocation.getExpression();
                            String identifier = invocation.getName().getIdentifier();
                            // The null check skips unqualified calls such as interrupt(), whose
                            // expression is null.
                            return expression != null
                                    && expression.toString().equals("Thread.currentThread()")
                                    && identifier.equals("interrupt");
                        })
                .forEach(
                        invocation -> {
                            int bugLineNum = compilationUnit.getLineNumber(invocation.getStartPosition());
                            int bugColumnNum = compilationUnit.getColumnNumber(invocation.getStartPosition()) + 1;
                            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                            saveDefectInstance(instance);
                        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily once and cached in the inherited field; the local object is fully filled
        // before it is published to this.fixerInfo.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.THREAD_INTERRUPT;
            fixerInfo.description = DefectFixerType4Java.THREAD_INTERRUPT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
