/*
 * Reports calls to runFinalization() made through System, through Runtime.getRuntime(), or through
 * a variable whose declared type reads Runtime, and also any declaration of a parameterless method
 * named finalize. One visitor routes method calls to checkRunFinalization and method declarations
 * to checkOverrideFinalize. For a variable receiver, the nested VariableNameVisitor finds its
 * declared type in the source text of enclosing nodes. Both checks record defects through
 * createDefectInstance, and the list is returned after the walk.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.performance;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.Range;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * 禁止调用runFinalization和重写finalize
 */
public class FinalizerFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                checkRunFinalization(javaClass, node);
                return super.visit(node);
            }

            @Override
            public boolean visit(MethodDeclaration node) {
                checkOverrideFinalize(javaClass, node);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkRunFinalization(JavaClass javaClass, MethodInvocation node) {
        SimpleName simpleName = node.getName();
        // Only zero-argument calls named runFinalization go further; other names and
        // runFinalization(x) are ignored.
        if (!simpleName.getIdentifier().equals("runFinalization") || node.arguments().size() != 0) {
            return;
        }
        // An unqualified runFinalization() has a null expression and matches neither branch below,
        // so it is not reported.
        Expression expression = node.getExpression();
        if (expression instanceof SimpleName) {
            String identifier = ((SimpleName) expression).getIdentifier();
            if ("System".equals(identifier)) {
                createDefectInstance(javaClass, simpleName, "Do not invoke System.runFinalization().");
                return;
            }
            // Walks outward from the call and scans each enclosing node's whole subtree for a
            // parameter or local with the receiver's name. For example, given Runtime rt =
            // Runtime.getRuntime(); rt.runFinalization();, the scan from the enclosing block finds
            // rt declared as Runtime and reports it. A fresh visitor at each level keeps an
            // earlier non-Runtime result from carrying over. The loop ends at the root without a
            // report if no scan yields Runtime.
            for (ASTNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
                VariableNameVisitor visitor = new VariableNameVisitor(identifier);
                parent.accept(visitor);
                Optional<String> varType = visitor.getVarType();
                // The comparison is on the type's source text, so only a type written exactly as
                // Runtime matches.
                if (varType.isPresent() && "Runtime".equals(varType.get())) {
                    createDefectInstance(javaClass, simpleName, "Do not invoke Runtime.runFinalization().");
                    return;
                }
            }
        } else if (expression instanceof MethodInvocation) {
            MethodInvocation methodInvocation = (MethodInvocation) expression;
            if (!"getRuntime".equals(methodInvocation.getName().getIdentifier())) {
                return;
            }
            Expression currentExpression = methodInvocation.getExpression();
            if (currentExpression instanceof SimpleName) {
                String identifier = ((SimpleName) currentExpression).getIdentifier();
                if ("Runtime".equals(identifier)) {
                    createDefectInstance(javaClass, simpleName, "Do not invoke Runtime.runFinalization().");
                }
            }
        }
    }

    private void checkOverrideFinalize(JavaClass javaClass, MethodDeclaration node) {
        SimpleName simpleName = node.getName();
        // Any method named finalize with no parameters is reported, whether or not it carries
        // @Override; an overload such as finalize(int) is not.
        if ("finalize".equals(simpleName.getIdentifier()) && node.parameters().isEmpty()) {
            createDefectInstance(javaClass, simpleName, "Do not Override finalize() method.");
        }
    }

    /**
     * Reports over the method name's range as computed by JavaCodeUtils.getRange, with the last
     * bound increased by one, and appends the defect to the list from
     * getCurrentFileDefectInstances.
     */
    private void createDefectInstance(JavaClass javaClass, SimpleName simpleName, String desc) {
        Range range = JavaCodeUtils.getRange(javaClass.getCompilationUnit(), simpleName);
        DefectInstance defectInstance = createADummyDefectInstance(range.getxFrom(),
                range.getyFrom(), range.getxTo(), range.getyTo() + 1);
        defectInstance.setMessage(desc);
        this.getCurrentFileDefectInstances().add(defectInstance);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first use and cached in the inherited field through this.fixerInfo.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FINALIZER;
            fixerInfo.description = DefectFixerType4Java.FINALIZER.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }


    /**
     * Finds the declared type text of a variable named varName within the subtree it is accepted
     * on, and leaves varType empty when none is found. It checks method parameters and local
     * declarations in statements or in expressions such as for-loop initialisers; fragments with
     * other parents, such as fields, are passed over. Returning false after a match skips only
     * that subtree, so when several declarations share the name, the last one visited sets
     * varType.
     */
    private static class VariableNameVisitor extends ASTVisitor {
        private Optional<String> varType = Optional.empty();
        private final String varName;


        public VariableNameVisitor(@Nonnull String varName) {
            this.varName = varName;
        }

        public Optional<String> getVarType() {
            return varType;
        }

        @Override
        public boolean visit(MethodDeclaration node) {
            // A matching parameter stops descent into this method; otherwise the body is still
            // visited for local declarations.
            List<?> parameters = node.parameters();
            for(Object obj:parameters) {
                if (obj instanceof SingleVariableDeclaration) {
                    SingleVariableDeclaration varDeclaration = (SingleVariableDeclaration) obj;
                    String name = varDeclaration.getName().toString();
                    if (varName.equals(name)) {
                        this.varType = Optional.of(varDeclaration.getType().toString());
                        return false;
                    }
                }
            }
            return super.visit(node);
        }

        @Override
        public boolean visit(VariableDeclarationFragment node) {
            final String name = node.getName().getIdentifier();
            if (!varName.equals(name)) {
                return true;
            }
            if (node.getParent() instanceof VariableDeclarationStatement) {
                VariableDeclarationStatement vds = (VariableDeclarationStatement) node.getParent();
                this.varType = Optional.of(vds.getType().toString());
                return false;
            }
            if (node.getParent() instanceof VariableDeclarationExpression) {
                VariableDeclarationExpression vde = (VariableDeclarationExpression) node.getParent();
                this.varType = Optional.of(vde.getType().toString());
                return false;
            }
            return true;
        }
    }
}
