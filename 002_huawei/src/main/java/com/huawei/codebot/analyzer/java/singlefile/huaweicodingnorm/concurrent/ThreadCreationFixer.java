/*
 * Reports thread creation outside permitted places: each new Thread(...) and each call to one of
 * the listed Executors factory methods. One anonymous visitor handles both node kinds over the
 * whole unit. Its helpers let a new Thread pass when it sits inside a ThreadFactory's newThread
 * method, or when its nearest enclosing object creation is a new ThreadPoolExecutor(...). Every
 * other match is saved at the node's start with a one-based column, and the per-file list is
 * returned.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.concurrent;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Description: 尽可能使用 Executor、Timer 和 Thread 创建线程或定时任务，并命名线程用于排查;
 *              则应在 ThreadFactory、OnUncaughtExceptionHandler 等接口中定制线程的属性
 */
public class ThreadCreationFixer extends JavaGenericDefectFixer {
    /**
     * Factory names checked by the MethodInvocation visit; a name outside this list, such as
     * newSingleThreadScheduledExecutor, is not reported.
     */
    private static final List<String> EXECUTORS = Arrays.asList("newFixedThreadPool", "newSingleThreadExecutor",
            "newCachedThreadPool", "newScheduledThreadPool", "newWorkStealingPool");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ClassInstanceCreation node) {
                // The printed type is compared, so only the simple name Thread matches; new
                // java.lang.Thread() or new MyThread() is ignored.
                if (!"Thread".equals(node.getType().toString())) {
                    return super.visit(node);
                }
                ASTNode parent = node.getParent();
                // Only the nearest enclosing method counts: the walk stops at the first
                // MethodDeclaration and either accepts there or breaks, so a newThread method
                // further out has no effect.
                while (parent != null) {
                    // 在 ThreadFactory 的 newThread 方法中 new Thread 是允许的
                    if (parent instanceof MethodDeclaration) {
                        MethodDeclaration methodDeclaration = (MethodDeclaration) parent;
                        if (checkNewThread(methodDeclaration)) {
                            return super.visit(node);
                        } else {
                            break;
                        }
                    }
                    parent = parent.getParent();
                }
                // Creation outside newThread is still allowed when its nearest enclosing creation
                // is a ThreadPoolExecutor, e.g. r -> new Thread(r) passed as a constructor
                // argument; in new ThreadPoolExecutor(..., new Foo(new Thread())) the nearest
                // creation is Foo, so it is reported.
                ClassInstanceCreation classInstanceCreationParent = getClassInstanceCreationParent(node);
                if (classInstanceCreationParent != null
                        && "ThreadPoolExecutor".equals(classInstanceCreationParent.getType().toString())) {
                    return super.visit(node);
                }
                saveDefect(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(MethodInvocation node) {
                // Both the printed prefix Executors.new and an exact name from the list are
                // required, so java.util.concurrent.Executors.newFixedThreadPool(2) written in
                // full, or Executors.newPool(), is skipped.
                if (node.toString().startsWith("Executors.new")
                        && EXECUTORS.stream().anyMatch(name -> name.equals(node.getName().getIdentifier()))) {
                    saveDefect(node);
                }
                return super.visit(node);
            }

            private ClassInstanceCreation getClassInstanceCreationParent(ClassInstanceCreation node) {
                // The walk starts at the node itself, and the inequality test skips it so the
                // first enclosing creation is returned, or null when none encloses it.
                ASTNode parent = node;
                while (parent != null) {
                    if (parent instanceof ClassInstanceCreation && parent != node) {
                        return (ClassInstanceCreation) parent;
                    }
                    parent = parent.getParent();
                }
                return null;
            }

            private void saveDefect(ASTNode node) {
                int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
                // Each defect spans a single line, starting at the node's first character.
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                saveDefectInstance(instance);
            }

            // 检查是否是 ThreadFactory 实现中的 newThread 方法
            private boolean checkNewThread(MethodDeclaration node) {
                // Accepts two forms of newThread: a method in an anonymous new ThreadFactory() {
                // ... } body, or a method in a named class that lists ThreadFactory among its
                // interfaces.
                if (!node.getName().getIdentifier().equals("newThread")) {
                    return false;
                }

                ASTNode parent = node.getParent();
                if (parent instanceof AnonymousClassDeclaration) {
                    AnonymousClassDeclaration anonymousClassDeclaration = (AnonymousClassDeclaration) parent;
                    if (anonymousClassDeclaration.getParent() instanceof ClassInstanceCreation) {
                        ClassInstanceCreation classInstanceCreation =
                                (ClassInstanceCreation) anonymousClassDeclaration.getParent();
                        // The creation's type must print exactly ThreadFactory; a method in any
                        // other anonymous body falls through and fails the named-class test below.
                        if (classInstanceCreation.getType().toString().equals("ThreadFactory")) {
                            return true;
                        }
                    }
                }

                // Enum bodies and anonymous bodies are not TypeDeclaration nodes, so they stop
                // here.
                if (!(parent instanceof TypeDeclaration)) {
                    return false;
                }

                TypeDeclaration typeDeclaration = (TypeDeclaration) parent;
                List superInterfaceTypes = typeDeclaration.superInterfaceTypes();
                if (superInterfaceTypes == null || superInterfaceTypes.size() == 0) {
                    return false;
                }
                for (int i = 0; i < superInterfaceTypes.size(); i++) {
                    // Entries that are not SimpleType, such as parameterized types, are skipped.
                    if (superInterfaceTypes.get(i) instanceof SimpleType) {
                        SimpleType simpleType = (SimpleType) superInterfaceTypes.get(i);
                        // The name must print exactly ThreadFactory, so an implements clause
                        // written as java.util.concurrent.ThreadFactory does not count.
                        if (simpleType.getName().toString().equals("ThreadFactory")) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on the first request and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.THREAD_CREATION;
            fixerInfo.description = DefectFixerType4Java.THREAD_CREATION.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
