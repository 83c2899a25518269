/*
 * Flags thread-control calls in one file: setPriority on a Thread-typed variable, and statically
 * qualified Thread.yield() or Thread.sleep(0). An InvocationVisitor walks the unit once and
 * collects variable beans and method invocations. Two stream passes then filter those lists and
 * save a defect for each match, with a message quoting the call. Both passes report at the call's
 * start with a one-based column.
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

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Description: 不要使用线程优先级来控制线程行为,不要使用 yield 和 sleep(0)控制线程状态
 */
public class ThreadControlFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        // The visitor must accept the unit before its bean and invocation lists are read below.
        compilationUnit.accept(visitor);

        // setPriority() is caller method
        visitor.getVariableBeans().stream()
                .filter(bean -> bean.getType().equals("Thread"))
                .filter(bean -> bean.getPosition() == VariableBean.Position.CALLER)
                .forEach(bean -> {
                    // The cast relies on CALLER-position beans having the invoking
                    // MethodInvocation as their source, e.g. t.setPriority(10) for a Thread t.
                    MethodInvocation invocation = (MethodInvocation) bean.getSource();
                    if (invocation.getName().getIdentifier().equals("setPriority")) {
                        int bugLineNum = compilationUnit.getLineNumber(invocation.getStartPosition());
                        int bugColumnNum = compilationUnit.getColumnNumber(invocation.getStartPosition()) + 1;
                        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                        // The invocation prints in source form, giving a message such as "Do not
                        // use 't.setPriority(10)' to control thread".
                        instance.setMessage("Do not use '" + invocation + "' to control thread");
                        saveDefectInstance(instance);
                    }
                });
        // yield() and sleep(0)
        visitor.getMethodInvocations().stream()
                .filter(invocation -> invocation.toString().startsWith("Thread."))
                .forEach(invocation -> {
                    int bugLineNum = compilationUnit.getLineNumber(invocation.getStartPosition());
                    int bugColumnNum = compilationUnit.getColumnNumber(invocation.getStartPosition()) + 1;
                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                    // The instance is built for every Thread. call but saved only in the two cases
                    // below; a call such as Thread.currentThread() produces nothing.
                    instance.setMessage("Do not use '" + invocation + "' to control thread");
                    String identifier = invocation.getName().getIdentifier();
                    List<ASTNode> arguments = invocation.arguments();
                    if (identifier.equals("yield")) {
                        saveDefectInstance(instance);
                    } else if (identifier.equals("sleep") && arguments.get(0).toString().equals("0")) {
                        saveDefectInstance(instance);
                    }
                });

        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on the first request and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.THREAD_CONTROL;
            fixerInfo.description = DefectFixerType4Java.THREAD_CONTROL.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
