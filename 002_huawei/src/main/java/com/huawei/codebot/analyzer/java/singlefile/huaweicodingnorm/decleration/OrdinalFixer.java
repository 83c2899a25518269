/*
 * Reports each zero-argument call named ordinal that appears inside an enum declaration, including
 * the enum's nested types; such calls elsewhere in the file are not reported. The outer visitor
 * hands each enum to checkOrdinal and returns false, so it does not descend any further. The inner
 * visitor then walks the whole enum, so an enum nested in another is scanned once, not twice. No
 * replacement code is attached to these defects.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.decleration;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * 【规则】确保正确地使用枚举
 *
 */
public class OrdinalFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(EnumDeclaration node) {
                checkOrdinal(compilationUnit, node);
                return false;
            }

        });

        return getCurrentFileDefectInstances();
    }

    /**
     * Matches by method name and argument count only, so x.ordinal(), this.ordinal() and a bare
     * ordinal() all count whatever the receiver is. The reported column is one-based and marks the
     * start of the whole invocation, which for x.ordinal() is the x.
     */
    private void checkOrdinal(CompilationUnit compilationUnit,EnumDeclaration node) {
        node.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                SimpleName simpleName = node.getName();

                if (simpleName.getIdentifier().equals("ordinal") && node.arguments().size() == 0) {
                    int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                    int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                    saveDefectInstance(instance);
                }

                return super.visit(node);
            }
        });
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.ORDINAL;
            fixerInfo.description = DefectFixerType4Java.ORDINAL.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
