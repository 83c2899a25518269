/*
 * Reports each call of substring, replace or concat whose caller is typed String, with one defect
 * per call at the call's start position. An InvocationVisitor collects variable beans from the
 * compilation unit. The stream keeps beans typed exactly String in caller position whose source
 * node is a method invocation, then matches the method name against METHODS. getFixerInfo builds
 * and caches the defect type and description on first use.
 */
package com.huawei.codebot.analyzer.java.singlefile.music.java;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class StringSafeFixer extends JavaGenericDefectFixer {
    /**
     * Only the method name is compared, so every overload counts, e.g. s.replace('a', 'b') as well
     * as s.replace("x", "y"); the arguments are not inspected.
     */
    private static final Set<String> METHODS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("substring", "replace", "concat")));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClazz) throws CodeBotRuntimeException {
        CompilationUnit root = javaClazz.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(root);
        root.accept(visitor);
        List<VariableBean> beans = visitor.getVariableBeans();

        beans.stream()
                .filter(bean -> "String".equals(bean.getType()))
                .filter(bean -> bean.getPosition() == VariableBean.Position.CALLER)
                .forEach(bean -> {
                    ASTNode source = bean.getSource();
                    if (source instanceof MethodInvocation) {
                        MethodInvocation invocation = (MethodInvocation) source;
                        if (METHODS.contains(invocation.getName().getIdentifier())) {
                            int bugLineNum = root.getLineNumber(invocation.getStartPosition());
                            // Zero-based JDT column plus one gives a one-based column; the defect
                            // starts and ends on the same line.
                            int bugColumnNum = root.getColumnNumber(invocation.getStartPosition()) + 1;
                            DefectInstance instance =
                                    createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                            saveDefectInstance(instance);
                        }
                    }
                });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created once and kept in the inherited field; later calls skip construction.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.SAFE_STRING;
            fixerInfo.description = DefectFixerType4Java.SAFE_STRING.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
