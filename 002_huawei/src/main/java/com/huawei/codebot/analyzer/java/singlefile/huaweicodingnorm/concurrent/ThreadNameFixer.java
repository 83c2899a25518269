/*
 * Flags Thread instances created without a name, in two ways. For each type whose declared
 * superclass is written as Thread, at least one constructor must call setName, super.setName, or a
 * super(...) whose argument looks like a name; otherwise the class name is reported. For each
 * Thread-typed variable assigned a no-argument new expression, the file must also contain a
 * setName call on a variable with the same declaration; otherwise the variable is reported. A
 * single ThreadNameVisitor pass supplies the type declarations and variable beans that both checks
 * read.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.concurrent;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class ThreadNameFixer extends JavaGenericDefectFixer {
    private static final String THREAD = "Thread";
    private static final String STRING_TYPE = "String";
    private static final String METHOD_NAME = "setName";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        ThreadNameVisitor visitor = new ThreadNameVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        visitor.getTypeDeclarations().forEach(typeDeclaration -> {
            Type type = typeDeclaration.getSuperclassType();
            // The superclass is matched by its source text, so only the simple spelling Thread
            // selects the class for the constructor check.
            if (type != null && THREAD.equals(type.toString())) {
                checkConstructor(compilationUnit, typeDeclaration);
            }
        });
        List<VariableBean> variableBeans = visitor.getVariableBeans();
        variableBeans.forEach(bean -> {
            if (THREAD.equals(bean.getType()) && bean.isAssignValue()) {
                checkThreadName(bean, variableBeans);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkThreadName(VariableBean bean, List<VariableBean> beans) {
        ASTNode value = bean.getValue();
        // Values other than a new expression, such as a factory call or another variable, are not
        // checked.
        if (!(value instanceof ClassInstanceCreation)) {
            return;
        }
        ClassInstanceCreation instanceCreation = (ClassInstanceCreation) value;
        List<ASTNode> arguments = instanceCreation.arguments();
        // Any constructor argument ends the check, whether or not it is a name: new
        // Thread(runnable) and new Thread("worker") are both accepted.
        if (arguments.size() > 0) {
            return;
        }
        AtomicBoolean hasSetName = new AtomicBoolean(false);
        // The found bean itself is unused; only its presence matters.
        getCallerBean(bean, beans, METHOD_NAME).ifPresent(setName -> hasSetName.set(true));
        if (!hasSetName.get()) {
            int bugLineNum = bean.getLineNum();
            int bugColumnNum = bean.getColumnNum();
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.setMessage("Should set thread name when creating a Thread instance.");
            saveDefectInstance(instance);
        }
    }

    private Optional<VariableBean> getCallerBean(
            VariableBean bean, List<VariableBean> variableBeans, String name) {
        // Matching uses the shared declaration rather than the identifier, so two different
        // variables both named t in separate methods are told apart; Objects.equals also lets two
        // beans with null declarations match.
        VariableBean dcl = bean.getDeclaration();
        return variableBeans
                .stream()
                .filter(variableBean -> THREAD.equals(variableBean.getType()))
                .filter(variableBean -> variableBean.getPosition() == VariableBean.Position.CALLER)
                .filter(
                        variableBean -> {
                            // As in the interrupt check, the cast relies on caller-position beans
                            // having a MethodInvocation as their source.
                            MethodInvocation invocation = (MethodInvocation) variableBean.getSource();
                            if (!invocation.getName().getIdentifier().equals(name)) {
                                return false;
                            }
                            return Objects.equals(dcl, variableBean.getDeclaration());
                        })
                .findFirst();
    }


    private void checkConstructor(CompilationUnit compilationUnit, TypeDeclaration node) {
        // anyMatch needs only one naming constructor; a class with no explicit constructor has
        // none to match and is always reported.
        boolean hasSuperSetName =
                Arrays.stream(node.getMethods())
                        .anyMatch(
                                methodDeclaration -> {
                                    if (!methodDeclaration.isConstructor()) {
                                        return false;
                                    }
                                    // A fresh flag for each constructor keeps one constructor's
                                    // result from leaking into the next.
                                    AtomicBoolean hasSetName = new AtomicBoolean(false);
                                    methodDeclaration.accept(new Visitor(hasSetName));
                                    return hasSetName.get();
                                });
        if (!hasSuperSetName) {
            int bugLineNum = compilationUnit.getLineNumber(node.getName().getStartPosition());
            // Reported at the class name, with JDT's zero-based column shifted to one-based.
            int bugColumnNum = compilationUnit.getColumnNumber(node.getName().getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.setMessage("Should put 'setName()' or 'super()' with parameter types including 'String' in constructors whose class extends Thread.");
            saveDefectInstance(instance);
        }
    }



    @Override
    public FixerInfo getFixerInfo() {
        // Lazily built and cached in the inherited field, the same way as in the interrupt fixer.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.THREAD_NAME;
            fixerInfo.description = DefectFixerType4Java.THREAD_NAME.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }

    /**
     * Sets the shared flag when a constructor body names its thread and never clears it, so a
     * single match anywhere in the traversal is enough.
     */
    private static class Visitor extends ASTVisitor {
        private final AtomicBoolean hasSetName;

        public Visitor(AtomicBoolean hasSetName) {
            this.hasSetName = hasSetName;
        }


        @Override
        public boolean visit(SuperConstructorInvocation node) {
            if (validateArgumentType(node)) {
                hasSetName.set(true);
            }
            // Returning super.visit, which is true by default, keeps descending, so calls nested
            // in arguments or lambdas are also seen.
            return super.visit(node);
        }

        @Override
        public boolean visit(SuperMethodInvocation node) {
            if (METHOD_NAME.equals(node.getName().getIdentifier())) {
                hasSetName.set(true);
            }
            return super.visit(node);
        }

        @Override
        public boolean visit(MethodInvocation node) {
            // Any call named setName counts, whatever its receiver, for example this.setName(n) or
            // plain setName(n).
            if (METHOD_NAME.equals(node.getName().getIdentifier())) {
                hasSetName.set(true);
            }
            return super.visit(node);
        }

        private boolean validateArgumentType(SuperConstructorInvocation node) {
            // The enclosing method's names are needed to trace a plain identifier argument back to
            // where it was declared.
            MethodDeclaration methodDeclaration = getMethodDeclaration(node);
            if (methodDeclaration == null) {
                return false;
            }
            List<SimpleName> methodSimpleNames = new ArrayList<>();
            methodDeclaration.accept(new ASTVisitor() {
                @Override
                public boolean visit(SimpleName node) {
                    methodSimpleNames.add(node);
                    return super.visit(node);
                }
            });

            // The name is taken by argument count: one argument uses index 0, two use index 1, and
            // three or more use index 2, so super(group, name) examines name.
            List<ASTNode> arguments = node.arguments();
            ASTNode argument = null;
            if (arguments.size() == 1) {
                argument = arguments.get(0);
            }
            if (node.arguments().size() == 2) {
                argument = arguments.get(1);
            }
            if (node.arguments().size() >= 3) {
                argument = arguments.get(2);
            }
            // A string literal such as super("worker"), a concatenation such as super("w" + id),
            // or any third argument (always the name) names the thread. Any other non-name
            // argument, or no argument at all, does not.
            if (!(argument instanceof SimpleName)) {
                return argument instanceof StringLiteral || argument instanceof InfixExpression || arguments.size() >= 3;
            }
            SimpleName argumentSimpleName = (SimpleName)argument;
            // Every other occurrence of the same identifier in the method, with the argument
            // itself excluded by start position. JDT visits a method's parameters before its body,
            // so for super(name) in Worker(String name) the first hit is the parameter's own name.
            List<SimpleName> simpleNames = methodSimpleNames.stream()
                    .filter(x -> x.getStartPosition() != argumentSimpleName.getStartPosition() && x.getIdentifier().equals(argumentSimpleName.getIdentifier()))
                    .collect(Collectors.toList());
            if (simpleNames.isEmpty()) {
                return false;
            }

            SimpleName simpleName = simpleNames.get(0);
            ASTNode parent = simpleName.getParent();
            // Only a parameter-style declaration qualifies; a local such as String n = ...; sits
            // in a fragment, not a SingleVariableDeclaration, so it gives false.
            if (!(parent instanceof SingleVariableDeclaration)) {
                return false;
            }
            SingleVariableDeclaration singleVariableDeclaration = (SingleVariableDeclaration)parent;
            // The type is compared by source text: Worker(String name) { super(name); } gives
            // true, while Worker(Runnable r) { super(r); } gives false.
            if (!STRING_TYPE.equals(singleVariableDeclaration.getType().toString())) {
                return false;
            }
            return true;
        }

        private MethodDeclaration getMethodDeclaration(ASTNode node) {
            // Starts at the node itself and returns the nearest enclosing MethodDeclaration, or
            // null when there is none.
            for (ASTNode parent = node; parent != null; parent = parent.getParent()) {
                if (parent instanceof MethodDeclaration) {
                    return (MethodDeclaration)parent;
                }

            }
            return null;
        }
    }
}
