/*
 * Reports return statements that hand back an immutable collection from a method whose declared
 * return type is a plain List, Set or Map. MethodVisitor walks every method declaration in the
 * compilation unit. For each one with such a return type, it runs a fresh
 * ImmutableCollectionCastInReturnVisitor over just that method. That visitor checks each return
 * belonging directly to the method and flags three cases: a variable declared with an immutable
 * collection type, a constructor call of an Immutable type, or a call made on ImmutableList,
 * ImmutableSet or ImmutableMap. Each hit is saved on the shared fixer as a one-line defect at the
 * returned expression, and detectDefectsForFileModel returns the fixer's accumulated per-file
 * list.
 */
package com.huawei.codebot.analyzer.java.singlefile.infer;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;

public class ImmutableCollectionCastInReturnFixer extends JavaGenericDefectFixer {
    /**
     * Raw type names matched against the declared type of a returned variable, and also, exactly
     * as written, against the receiver text of a returned call.
     */
    private static final Set<String> IMMUTABLE_COLLECTIONS = new HashSet<>(Arrays.asList("ImmutableList", "ImmutableSet", "ImmutableMap"));
    /**
     * Compared with the raw form of a method's declared return type, as produced by
     * JavaCodeUtils.getRawType.
     */
    private static final Set<String> COLLECTIONS = new HashSet<>(Arrays.asList("List", "Set", "Map"));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // The fixer itself is handed down so the visitors save defects into its per-file list,
        // which the next line reads back.
        compilationUnit.accept(new MethodVisitor(compilationUnit, this));
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first request and then reused for every later call.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.IMMUTABLE_COLLECTION_CAST_IN_RETURN;
            fixerInfo.description = DefectFixerType4Java.IMMUTABLE_COLLECTION_CAST_IN_RETURN.getDescription();
        }
        return fixerInfo;
    }

    /**
     * Visiting continues into each method body after the check, so methods of nested and anonymous
     * classes are examined as well.
     */
    static class MethodVisitor extends ASTVisitor {
        CompilationUnit compilationUnit;
        ImmutableCollectionCastInReturnFixer fixer;

        public MethodVisitor(CompilationUnit compilationUnit, ImmutableCollectionCastInReturnFixer fixer) {
            this.compilationUnit = compilationUnit;
            this.fixer = fixer;
        }

        @Override
        public boolean visit(MethodDeclaration node) {
            // Constructors have no return type node, so they are not checked, though their bodies
            // are still traversed.
            if (node.getReturnType2() == null) {
                return super.visit(node);
            }

            if (!isImmutableCollectionType(node.getReturnType2().toString())) {
                return super.visit(node);
            }
            // A new visitor per method keeps its method field unset until this declaration is
            // reached first.
            node.accept(new ImmutableCollectionCastInReturnVisitor(compilationUnit, fixer));
            return super.visit(node);
        }

        // True when the declared return type is a plain List, Set or Map
        private boolean isImmutableCollectionType(String type) {
            String rawType = JavaCodeUtils.getRawType(type);
            return COLLECTIONS.contains(rawType);
        }
    }

    /**
     * Must be started by accepting it on a MethodDeclaration, so that the first visit records that
     * declaration as the method whose returns are checked.
     */
    static class ImmutableCollectionCastInReturnVisitor extends VariableVisitor {
        private ImmutableCollectionCastInReturnFixer fixer;
        private MethodDeclaration method;

        public ImmutableCollectionCastInReturnVisitor(CompilationUnit compilationUnit, ImmutableCollectionCastInReturnFixer fixer) {
            super(compilationUnit);
            this.fixer = fixer;
        }

        @Override
        public boolean visit(MethodDeclaration node) {
            // Only the declaration accept was called on is kept; nested declarations visited later
            // leave it unchanged, so their returns fail the owner check below.
            if (method == null) {
                method = node;
            }
            return super.visit(node);
        }

        @Override
        public boolean visit(ReturnStatement node) {
            // A return whose nearest enclosing lambda or method is not this method is skipped, so
            // it is not checked against this method's return type.
            ASTNode parent = node.getParent();
            // Climbs to the nearest method or lambda; e.g. a return inside a lambda in the body
            // stops at the LambdaExpression, which never equals method.
            while (parent != null && !(parent instanceof MethodDeclaration) && !(parent instanceof LambdaExpression)) {
                parent = parent.getParent();
            }
            if (parent != method) {
                return false;
            }
            // A bare return has a null expression and matches no branch; other kinds such as casts
            // or conditional expressions are not examined.
            Expression expression = node.getExpression();
            if (expression instanceof SimpleName) {
                handleSimpleName((SimpleName) expression);
            } else if (expression instanceof ClassInstanceCreation) {
                handleClassInstanceCreation((ClassInstanceCreation) expression);
            } else if (expression instanceof MethodInvocation) {
                handleMethodInvocation((MethodInvocation) expression);
            }
            return false;
        }

        private void handleSimpleName(SimpleName node) {
            List<VariableBean> variableBeans = this.getVariableBeans();
            // A match needs a bean that declares this very name and whose raw type is in
            // IMMUTABLE_COLLECTIONS; findAny yields at most one defect per return.
            Optional<VariableBean> variableBean = variableBeans.stream().
                    filter(vb -> vb.isDeclarationOf(node) && IMMUTABLE_COLLECTIONS.contains(vb.getRawType())).findAny();
            if (variableBean.isPresent()) {
                int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                DefectInstance instance = fixer.createADummyDefectInstance(bugLineNum, bugLineNum);
                fixer.saveDefectInstance(instance);
            }
        }

        private void handleClassInstanceCreation(ClassInstanceCreation node) {
            // Any constructed type starting with "Immutable" is reported; e.g. return new
            // ArrayList<>(items) is not.
            if (node.getType().toString().startsWith("Immutable")) {
                int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                DefectInstance instance = fixer.createADummyDefectInstance(bugLineNum, bugLineNum);
                fixer.saveDefectInstance(instance);
            }
        }

        private void handleMethodInvocation(MethodInvocation node) {
            // An unqualified call has no receiver expression and cannot match.
            if (node.getExpression() == null) {
                return;
            }
            // The receiver text must equal a set entry exactly; ImmutableList.of(a, b) matches,
            // while a package-qualified receiver or a variable receiver does not.
            if (IMMUTABLE_COLLECTIONS.contains(node.getExpression().toString())) {
                int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                DefectInstance instance = fixer.createADummyDefectInstance(bugLineNum, bugLineNum);
                fixer.saveDefectInstance(instance);
            }
        }
    }
}
