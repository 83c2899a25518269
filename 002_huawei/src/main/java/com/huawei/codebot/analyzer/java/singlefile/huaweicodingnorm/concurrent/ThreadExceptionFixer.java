/*
 * Checks that threads and tasks handle uncaught exceptions, skipping any file that imports Android
 * packages. An InvocationVisitor gathers variable beans, invocations and method declarations in
 * one pass. Unless the file calls Thread.setDefaultUncaughtExceptionHandler, each Thread variable
 * assigned a new object needs a setUncaughtExceptionHandler call bean linked to its declaration.
 * When the EnableCheckRunnable option is "true", tasks passed to submit or execute on a local
 * ExecutorService are also checked: a block lambda, or the run method of the class a local
 * Runnable was created from, must consist of a single try statement.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.concurrent;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Description: 线程需要正确处理未知的程序异常,包括Runnable接口中定义的run()、异步执行用的submit()/execute()
 * 以及线程组相关的未捕获异常处理方法 OnUncaughtExceptionHandler. uncaughtException()
 */
public class ThreadExceptionFixer extends JavaGenericDefectFixer {
    /**
     * Message for the lambda and Runnable defects; defects for threads without a handler set no
     * message here.
     */
    private static final String runnableMessage = "There should be a handling of unknown exceptions when creating a Runnable object";
    /**
     * Read once when the fixer is built, with "false" as the default; only the exact string "true"
     * turns on the task check below.
     */
    private final String enableCheckRunnable = RuleOptions.getLocalOption("ThreadException", "EnableCheckRunnable", "false");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Any import whose name starts with android., androidx or com.android. makes the method
        // return without saving anything.
        if (!isAndroidFramework(compilationUnit.imports())) {
            InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
            compilationUnit.accept(visitor);
            // A single default-handler call anywhere in the file excuses every Thread variable
            // from the per-thread check; it does not affect the task check.
            boolean hasDefaultHandler = visitor.getMethodInvocations().stream()
                    .anyMatch(invocation -> invocation.toString().startsWith("Thread.setDefaultUncaughtExceptionHandler"));
            List<VariableBean> variableBeans = visitor.getVariableBeans();
            if (!hasDefaultHandler) {
                // Only Thread-typed beans whose assigned value is a new expression are checked,
                // e.g. Thread t = new Thread(r); a thread returned from a method call is not.
                variableBeans.stream()
                        .filter(bean -> bean.getType().equals("Thread"))
                        .filter(VariableBean::isAssignValue)
                        .filter(bean -> bean.getValue() instanceof ClassInstanceCreation)
                        .forEach(bean -> checkExceptionHandler(bean, variableBeans));
            }
            if (enableCheckRunnable.equals("true")) {
                visitor.getMethodInvocations().stream()
                        .filter(invocation -> checkExecutor(invocation, variableBeans))
                        .forEach(invocation -> checkParams(invocation.arguments(), variableBeans, visitor, compilationUnit));
            }
        }
        return getCurrentFileDefectInstances();
    }

    private void checkParams(List arguments, List<VariableBean> variableBeans, InvocationVisitor visitor, CompilationUnit compilationUnit) {
        // Only the first argument is examined, and an empty argument list leaves nothing to check.
        if (arguments.size() == 0) {
            return;
        }
        if (arguments.get(0) instanceof SimpleName) {
            SimpleName simpleName = (SimpleName) arguments.get(0);
            // Every bean is tried; checkSimpleName itself narrows this to the local Runnable
            // declaration that the name refers to.
            for (Iterator<VariableBean> it = variableBeans.iterator(); it.hasNext();) {
                checkSimpleName(simpleName, it.next(), visitor, compilationUnit);
            }
        }
        if (arguments.get(0) instanceof LambdaExpression) {
            LambdaExpression lambdaExpression = (LambdaExpression) arguments.get(0);
            // Expression lambdas such as () -> work() are not reported.
            if (!(lambdaExpression.getBody() instanceof Block)) {
                return;
            }
            Block block = (Block) lambdaExpression.getBody();
            List statements = block.statements();
            if (statements.size() <= 0) {
                return;
            }
            // The body passes only when it is exactly one try statement: { try {...} catch (...)
            // {...} } is accepted, while { log(); try {...} } or { work(); } is reported at the
            // lambda's start.
            if (statements.size() > 1 || !(statements.get(0) instanceof TryStatement)) {
                int bugLineNum = compilationUnit.getLineNumber(lambdaExpression.getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(lambdaExpression.getStartPosition()) + 1;
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                instance.setDefectType(String.valueOf(DefectFixerType4Java.THREAD_EXCEPTION));
                instance.setMessage(runnableMessage);
                saveDefectInstance(instance);
            }
        }
    }

    private void checkSimpleName(SimpleName identifier, VariableBean variableBean,
            InvocationVisitor visitor, CompilationUnit compilationUnit) {
        // The bean must be a local declaration with the same name and the type Runnable, so fields
        // and variables of other types are ignored.
        if (!(variableBean.getSource() instanceof VariableDeclarationStatement)) {
            return;
        }
        if (!variableBean.getSimpleName().getIdentifier().equals(identifier.getIdentifier())) {
            return;
        }
        if (!variableBean.getType().equals("Runnable")) {
            return;
        }
        // The use must lie strictly inside the declaration's scope: with a scope starting at 100
        // and 50 long, positions 101 to 149 pass and 100 or 150 return.
        int scopeStart = variableBean.getScope().getStartPosition();
        int scopeEnd = variableBean.getScope().getStartPosition() + variableBean.getScope().getLength();
        if (identifier.getStartPosition() <= scopeStart || identifier.getStartPosition() >= scopeEnd) {
            return;
        }
        // The variable must be initialised with new X(...), where X is a simple name; a lambda, a
        // method reference or a qualified type ends the check.
        if (!(variableBean.getValue() instanceof ClassInstanceCreation)) {
            return;
        }
        ClassInstanceCreation classInstanceCreation = (ClassInstanceCreation) variableBean.getValue();
        if (!(classInstanceCreation.getType() instanceof SimpleType)) {
            return;
        }
        SimpleType simpleType = (SimpleType) classInstanceCreation.getType();
        if (!simpleType.getName().isSimpleName()) {
            return;
        }
        SimpleName simpleName = (SimpleName) simpleType.getName();
        List<MethodDeclaration> methodDeclarations = visitor.getMethodDeclarations();
        // Every method named run in the file is passed on; checkRunnable keeps only one declared
        // directly in class X.
        methodDeclarations.stream()
                .filter(method -> method.getName().getIdentifier().equals("run"))
                .forEach(method -> checkRunnable(method, compilationUnit, simpleName.getIdentifier()));
    }

    private boolean checkExecutor(MethodInvocation invocation, List<VariableBean> variableBeans) {
        List<String> methods = Arrays.asList("submit", "execute");
        if (!methods.contains(invocation.getName().getIdentifier())) {
            return false;
        }
        // The receiver must be a plain name, as in pool.submit(task); this.pool.execute(task) or
        // Executors.newFixedThreadPool(2).submit(task) returns false.
        if (!(invocation.getExpression() instanceof SimpleName)) {
            return false;
        }
        String expression = ((SimpleName) invocation.getExpression()).getIdentifier();
        boolean havVariable = false;
        for (Iterator<VariableBean> it = variableBeans.iterator(); it.hasNext();) {
            // The scope test uses the position of the method name, and the first bean that matches
            // is enough.
            if (checkSource(it.next(), expression, invocation.getName().getStartPosition())) {
                havVariable = true;
                break;
            }
        }
        return havVariable;
    }

    private boolean checkSource(VariableBean variable, String expression, int invocationPosition) {
        if (!variable.getSimpleName().getIdentifier().equals(expression)) {
            return false;
        }
        // Only local declaration statements qualify, so an executor held in a field is not
        // matched.
        if (!(variable.getSource() instanceof VariableDeclarationStatement)) {
            return false;
        }
        VariableDeclarationStatement source = (VariableDeclarationStatement) variable.getSource();
        if (!(source.getType() instanceof SimpleType)) {
            return false;
        }
        SimpleType baseType = (SimpleType) source.getType();
        if (!baseType.getName().isSimpleName()) {
            return false;
        }
        SimpleName typeName = (SimpleName) baseType.getName();
        // The declared type must be exactly ExecutorService; ThreadPoolExecutor pool or
        // ScheduledExecutorService pool is not matched.
        if (!typeName.getIdentifier().equals("ExecutorService")) {
            return false;
        }
        final int scopeStart = variable.getScope().getStartPosition();
        final int scopeEnd = variable.getScope().getStartPosition() + variable.getScope().getLength();
        // Both bounds are exclusive, the same as in checkSimpleName.
        if (scopeStart < invocationPosition && invocationPosition < scopeEnd) {
            return true;
        }
        return false;
    }

    private void checkRunnable(MethodDeclaration node, CompilationUnit compilationUnit, String className) {
        // Only run methods declared directly in a named class qualify; a run inside an anonymous
        // class body returns here.
        if (!(node.getParent() instanceof TypeDeclaration)) {
            return;
        }
        TypeDeclaration typeDeclaration = (TypeDeclaration) node.getParent();
        // The class name must equal the X from new X(...), so run methods of other classes in the
        // file are ignored.
        if (!typeDeclaration.getName().getIdentifier().equals(className)) {
            return;
        }
        if (typeDeclaration.superInterfaceTypes().size() == 0) {
            return;
        }
        // Runnable must be listed directly in this class's implements clause; a class that only
        // extends a Runnable implementation does not count.
        boolean hasRunnable = typeDeclaration.superInterfaceTypes().stream().anyMatch(superInterfaceType -> isRunnable(superInterfaceType));
        if (!hasRunnable) {
            return;
        }
        Block block = node.getBody();
        List statements = block.statements();
        if (statements.size() <= 0) {
            return;
        }
        // The single-try rule matches the lambda case, but the defect is placed at the run
        // method's name.
        if (statements.size() > 1 || !(statements.get(0) instanceof TryStatement)) {
            int bugLineNum = compilationUnit.getLineNumber(node.getName().getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(node.getName().getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.setDefectType(String.valueOf(DefectFixerType4Java.THREAD_EXCEPTION));
            instance.setMessage(runnableMessage);
            saveDefectInstance(instance);
        }
    }

    private boolean isRunnable(Object node) {
        if (node instanceof SimpleType) {
            SimpleType simpleType = (SimpleType) node;
            // Only the plain name Runnable matches; java.lang.Runnable written in full does not.
            if (simpleType.getName().toString().equals("Runnable")) {
                return true;
            }
        }
        return false;
    }

    private boolean isAndroidFramework(List<ImportDeclaration> importDeclarations) {
        return importDeclarations.stream()
                .anyMatch(importDeclaration -> {
                    String path = importDeclaration.getName().getFullyQualifiedName();
                    // The androidx prefix has no trailing dot, unlike the other two.
                    return path.startsWith("android.") || path.startsWith("androidx") || path.startsWith("com.android.");
                });
    }

    private void checkExceptionHandler(VariableBean bean, List<VariableBean> beans) {
        // A mutable holder is used because a local captured by the lambda below must be
        // effectively final.
        AtomicBoolean hasHandler = new AtomicBoolean(false);
        getCallerBean(bean, beans, "setUncaughtExceptionHandler")
                .ifPresent(setHandler -> hasHandler.set(true));
        if (!hasHandler.get()) {
            // Reported at the Thread bean's own line and column, with no message or defect type
            // set here.
            int bugLineNum = bean.getLineNum();
            int bugColumnNum = bean.getColumnNum();
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            saveDefectInstance(instance);
        }
    }

    private Optional<VariableBean> getCallerBean(VariableBean bean, List<VariableBean> variableBeans, String name) {
        // Returns the first bean that has the same type, sits at the CALLER position, shares the
        // same declaration and whose invocation is named name; Objects.equals also treats two null
        // declarations as equal.
        return variableBeans.stream()
                .filter(variableBean -> variableBean.getType().equals(bean.getType()))
                .filter(variableBean -> variableBean.getPosition() == VariableBean.Position.CALLER)
                .filter(variableBean -> Objects.equals(bean.getDeclaration(), variableBean.getDeclaration()))
                .filter(variableBean -> {
                    // The cast relies on CALLER-position beans having their MethodInvocation as
                    // source.
                    MethodInvocation invocation = (MethodInvocation) variableBean.getSource();
                    return invocation.getName().getIdentifier().equals(name);
                })
                .findFirst();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on the first request and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.THREAD_EXCEPTION;
            fixerInfo.description = DefectFixerType4Java.THREAD_EXCEPTION.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
