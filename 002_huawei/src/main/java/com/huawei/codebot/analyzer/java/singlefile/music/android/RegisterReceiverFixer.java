/*
 * Reports calls to registerReceiver, using the variable beans an InvocationVisitor gathers over
 * the whole compilation unit. Only caller-position beans whose source is a method invocation are
 * examined. isNativeRegisterMethod then decides from the receiver's type and the call's arguments
 * whether the call counts. Each match is saved as a one-line defect with a 1-based column, and the
 * accumulated per-file list is returned.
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

import javax.annotation.Nonnull;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

public class RegisterReceiverFixer extends JavaGenericDefectFixer {


    /**
     * Receiver types for which any registerReceiver call is reported without looking at its
     * arguments.
     */
    private static final Set<String> NATIVE_CLASSES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("Context", "Activity", "Service", "FragmentActivity")));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        // The same bean list drives both the caller filter below and the argument type lookup in
        // isNativeRegisterMethod.
        List<VariableBean> variableBeans = visitor.getVariableBeans();
        variableBeans.stream()
                .filter(bean -> bean.getPosition() == VariableBean.Position.CALLER)
                .forEach(bean -> {
                    ASTNode source = bean.getSource();
                    if (source instanceof MethodInvocation) {
                        MethodInvocation invocation = (MethodInvocation) source;
                        if (isNativeRegisterMethod(variableBeans, bean, invocation)) {
                            int bugLineNum = compilationUnit.getLineNumber(invocation.getStartPosition());
                            // JDT columns are zero-based, so one is added; a call starting at
                            // column 8 is reported at column 9.
                            int bugColumnNum = compilationUnit.getColumnNumber(invocation.getStartPosition()) + 1;
                            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                            saveDefectInstance(instance);
                        }
                    }
                });

        return getCurrentFileDefectInstances();
    }

    private boolean isNativeRegisterMethod(List<VariableBean> variableBeans, VariableBean bean,
                                           @Nonnull MethodInvocation invocation) {
        if (!"registerReceiver".equals(invocation.getName().getIdentifier())) {
            return false;
        }
        // A caller whose type is unknown is never reported, even when its arguments would match.
        String type = bean.getType();
        if (type == null) {
            return false;
        }
        if (NATIVE_CLASSES.contains(type)) {
            return true;
        }

        List<?> args = invocation.arguments();

        // Other receivers need two to five arguments; e.g. registerReceiver(receiver, filter) has
        // two, passes, and then has its index-1 argument checked.
        boolean argNumsCorrect = (args != null && args.size() >= 2 && args.size() <= 5);
        if (!argNumsCorrect) {
            return false;
        }
        Object intentFilterArg1 = args.get(1);
        // Only a plain variable counts; an inline new IntentFilter(...) or a field access in that
        // position is not reported.
        if (intentFilterArg1 instanceof SimpleName) {
            SimpleName argSimpleName = (SimpleName) intentFilterArg1;
            String type2 = JavaCodeUtils.getVarType(variableBeans, argSimpleName);
            return "IntentFilter".equals(type2);
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created once on first request and returned unchanged afterwards.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.SAFE_REGISTER;
            fixerInfo.description = DefectFixerType4Java.SAFE_REGISTER.getDescription();
        }
        return fixerInfo;
    }
}
