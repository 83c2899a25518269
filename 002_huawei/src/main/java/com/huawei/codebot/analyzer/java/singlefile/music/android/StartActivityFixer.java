/*
 * Reports calls to startActivity, working from the variable beans an InvocationVisitor collects
 * across the compilation unit. Each caller-position bean whose source is a method invocation is
 * passed to isNativeStartActivityMethod. That method accepts a call either by the receiver's type
 * or by a single Intent-typed variable argument. Matches are saved as one-line defects with a
 * 1-based column, and the per-file list is returned.
 */
package com.huawei.codebot.analyzer.java.singlefile.music.android;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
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
import org.eclipse.jdt.core.dom.SimpleName;

public class StartActivityFixer extends JavaGenericDefectFixer {

    /**
     * Receiver types whose startActivity calls are reported with no argument check; unlike the
     * register check, Service is not included.
     */
    private static final Set<String> NATIVE_CLASSES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("Context", "Activity", "FragmentActivity")));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        // This list serves both the caller filter and the Intent type lookup for arguments.
        List<VariableBean> beans = visitor.getVariableBeans();
        beans.stream()
                .filter(bean -> bean.getPosition() == VariableBean.Position.CALLER)
                .forEach(bean -> {
                    ASTNode source = bean.getSource();
                    if (source instanceof MethodInvocation) {
                        MethodInvocation invocation = (MethodInvocation) source;
                        if (isNativeStartActivityMethod(beans, bean, invocation)) {
                            int bugLineNum = compilationUnit.getLineNumber(invocation.getStartPosition());
                            // The zero-based JDT column is shifted by one; a call at column 4 is
                            // reported at column 5.
                            int bugColumnNum = compilationUnit.getColumnNumber(invocation.getStartPosition()) + 1;
                            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                            saveDefectInstance(instance);
                        }
                    }
                });

        return getCurrentFileDefectInstances();
    }

    private boolean isNativeStartActivityMethod(List<VariableBean> variableBeans, VariableBean bean,
                                           MethodInvocation invocation) {
        if (!"startActivity".equals(invocation.getName().getIdentifier())) {
            return false;
        }
        String type = bean.getType();
        // An untyped caller is never reported.
        if (type == null) {
            return false;
        }
        if (NATIVE_CLASSES.contains(type)) {
            return true;
        }
        // Calls whose receiver text is exactly ActivityUtils are excluded before any argument
        // check.
        if ("ActivityUtils".equals(invocation.getExpression().toString())) {
            return false;
        }

        List<?> args = invocation.arguments();

        // One or two arguments are accepted, as in startActivity(intent) or startActivity(intent,
        // options).
        boolean argNumsCorrect = (args != null && args.size() >= 1 && args.size() <= 2);
        if (!argNumsCorrect) {
            return false;
        }
        Object intentFilterArg1 = args.get(0);
        // The first argument must be a plain variable whose bean type is Intent; an inline new
        // Intent(...) is not reported.
        if (intentFilterArg1 instanceof SimpleName) {
            SimpleName argSimpleName = (SimpleName) intentFilterArg1;
            String type2 = JavaCodeUtils.getVarType(variableBeans, argSimpleName);
            return "Intent".equals(type2);
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Lazily built once and then reused.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.SAFE_START_ACTIVITY;
            fixerInfo.description = DefectFixerType4Java.SAFE_START_ACTIVITY.getDescription();
        }
        return fixerInfo;
    }
}
