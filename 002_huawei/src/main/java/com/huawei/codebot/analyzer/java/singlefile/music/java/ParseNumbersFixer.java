/*
 * Reports calls that parse a number from a string literal with one of the wrapper classes in
 * NATIVE_CLASSES, such as Integer.parseInt("12"). detectDefectsForFileModel runs an
 * InvocationVisitor over the compilation unit and keeps beans in caller position whose source is a
 * method invocation. It passes each one to isNativeParseNumberMethod, which checks the method
 * name, then the owning class, then the arguments. Each hit is saved as a single-line defect at
 * the call's start. getFixerInfo builds the defect type and description once and returns the same
 * object afterwards.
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
import org.eclipse.jdt.core.dom.StringLiteral;

public class ParseNumbersFixer extends JavaGenericDefectFixer {
    /**
     * Compared as exact strings, so the bean's type, or its simple name for a static call, must be
     * one of these plain names.
     */
    private static final Set<String> NATIVE_CLASSES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("Integer", "Long", "Double", "Float", "Short")));

    /**
     * Both decode and valueOf count, but a call is only reported if one argument is a string
     * literal, so Integer.valueOf(5) with a number literal is never flagged.
     */
    private static final Set<String> NATIVE_METHODS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("parseInt", "parseLong", "parseDouble", "parseFloat", "parseShort", "decode",
                    "valueOf")));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClazz) throws CodeBotRuntimeException {
        CompilationUnit root = javaClazz.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(root);
        // The visitor fills its bean list while accept walks the tree, so getVariableBeans must be
        // called after this.
        root.accept(visitor);
        List<VariableBean> beans = visitor.getVariableBeans();

        // 查找到包装类和基本类数字解析方法的调用点
        beans.stream()
                .filter(bean -> bean.getPosition() == VariableBean.Position.CALLER)
                .forEach(bean -> {
                    // 必须是caller
                    ASTNode source = bean.getSource();
                    if (source instanceof MethodInvocation) {
                        MethodInvocation invocation = (MethodInvocation) source;
                        if (isNativeParseNumberMethod(beans, bean, invocation)) {
                            int bugLineNum = root.getLineNumber(invocation.getStartPosition());
                            // JDT columns start at zero, so adding one gives a one-based column,
                            // while getLineNumber is already one-based; start and end line are the
                            // same.
                            int bugColumnNum = root.getColumnNumber(invocation.getStartPosition()) + 1;
                            DefectInstance instance =
                                    createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                            saveDefectInstance(instance);
                        }
                    }
                });
        // Returns every instance stored through saveDefectInstance while scanning this file.
        return getCurrentFileDefectInstances();
    }

    /**
     * Three checks in order, each returning false on failure: the name must be in NATIVE_METHODS,
     * the class must be in NATIVE_CLASSES, and at least one argument must be a StringLiteral.
     */
    private boolean isNativeParseNumberMethod(List<VariableBean> variableBeans, VariableBean bean,
                                              MethodInvocation invocation) {
        // 方法名必须是某一个
        if (!NATIVE_METHODS.contains(invocation.getName().getIdentifier())) {
            return false;
        }
        // 如果调用点是静态的，则类型必须是指定，调用点如果是获得实例来属性调用，则类型必须是指定
        String type = bean.getType();
        // A non-null type of length zero is read as a static call. A null type is neither static
        // nor contained in NATIVE_CLASSES, so the next check rejects it.
        boolean isStatic = type != null && type.length() == 0;
        if (!isStatic && !NATIVE_CLASSES.contains(type)) {
            return false;
        }
        // 如果从长度上来判断是静态，则调用的类必须是指定的类
        if (isStatic && !NATIVE_CLASSES.contains(bean.getSimpleName().toString())) {
            return false;
        }
        // 检查调用参数中是否有字符串字面量，有则判断成功
        List<?> args = invocation.arguments();
        // One literal is enough: parseInt("12", 10) passes on its first argument, while
        // parseInt(text) with a variable reaches the final false.
        for (Object arg : args) {
            if (arg instanceof StringLiteral) {
                return true;
            }
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and stored in the inherited field, so later calls return that
        // same object.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.SAFE_PARSE_NUMBERS;
            fixerInfo.description = DefectFixerType4Java.SAFE_PARSE_NUMBERS.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
