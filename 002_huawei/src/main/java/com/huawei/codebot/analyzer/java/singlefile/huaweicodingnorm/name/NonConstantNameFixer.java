/*
 * Flags variable, field and parameter names that do not follow lowerCamelCase. Interface fields,
 * static final fields and names whose only offending token is logger or log are left out.
 * detectDefectsForFileModel walks the compilation unit once to gather every
 * VariableDeclarationFragment and SingleVariableDeclaration. checkVariableName then inspects each
 * gathered node and saves a defect at its name through the inherited saveDefectInstance. The
 * defects collected in the base class come back from getCurrentFileDefectInstances.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.name;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * 命名规则
 * 非常量的变量和参数命名应采用lowerCamelCase风格（接口中的字段和static final字段除外）
 */
public class NonConstantNameFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass jc) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = jc.getCompilationUnit();
        // Nodes are gathered first and checked only after the traversal ends, so no check runs
        // while the AST is being visited.
        List<ASTNode> variables = new ArrayList<>();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(VariableDeclarationFragment node) {
                // Fragments cover fields, local variable declarations and other multi-name
                // declarations; returning the super result keeps visiting children so nested
                // declarations are reached too.
                variables.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(SingleVariableDeclaration node) {
                // Single declarations cover method and constructor parameters, catch clauses and
                // enhanced-for variables.
                variables.add(node);
                return super.visit(node);
            }
        });
        variables.forEach(variable -> checkVariableName(compilationUnit, variable));
        return getCurrentFileDefectInstances();
    }

    private void checkVariableName(CompilationUnit compilationUnit, ASTNode variable) {
        ASTNode parent = variable.getParent();
        SimpleName name;
        if (variable instanceof VariableDeclarationFragment) {
            // Only fields get the exemptions below; a fragment declared in a method body always
            // goes on to the name check.
            if (parent instanceof FieldDeclaration) {
                FieldDeclaration parentDec = (FieldDeclaration) parent;
                if (JavaCommentUtil.isAtInterface(parentDec)) {
                    return;
                }
                int modifiers = parentDec.getModifiers();
                // Both modifiers must be written on the declaration: a field that is static but
                // not final is still checked.
                if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    return;
                }
            }
            VariableDeclarationFragment var = ((VariableDeclarationFragment) variable);
            name = var.getName();
        } else if (variable instanceof SingleVariableDeclaration) {
            SingleVariableDeclaration var = ((SingleVariableDeclaration) variable);
            name = var.getName();
        } else {
            return;
        }
        String varName = name.getIdentifier();
        // The helper returns the parts of the name that break lowerCamelCase; an empty list means
        // the name is accepted and no defect is saved.
        List<String> tokens = StringUtil.getNonLowerCamelNamingTokens(varName);
        if (tokens.size() == 0) {
            return;
        }
        if (tokens.size() == 1) {
            // The comparison ignores case, so a lone offending token spelled Logger or LOG is
            // tolerated as well.
            if (tokens.get(0).equalsIgnoreCase("logger") || tokens.get(0).equalsIgnoreCase("log")) {
                return;
            }
        }
        DefectInstance di = createDefectInstance(compilationUnit, name);
        saveDefectInstance(di);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The FixerInfo is built once and cached in the inherited field, so later calls return the
        // same object.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.NON_CONSTANT_NAME;
            fixerInfo.description = DefectFixerType4Java.NON_CONSTANT_NAME.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
