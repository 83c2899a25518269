/*
 * Reports a @SuppressWarnings annotation among the modifiers of a class, interface or enum
 * declaration and can fix it by deleting the lines the annotation occupies. Detection stores the
 * compilation unit and the annotation node in the defect's context under "compilationUnit" and
 * "anno"; generateFixCode reads them back under the same keys, so the two must stay in step. The
 * fix is skipped when deleting those lines would also remove another modifier or the type's name.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class SuppressWarningsFixer extends JavaGenericDefectFixer {
    public SuppressWarningsFixer() {

    }

    /**
     * Only type and enum declarations are visited, so annotations on methods, fields or annotation
     * types are not reported.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration node) {
                checkSuppressWarnings(compilationUnit, node.modifiers());
                return super.visit(node);
            }

            @Override
            public boolean visit(EnumDeclaration node) {
                checkSuppressWarnings(compilationUnit, node.modifiers());
                return super.visit(node);
            }
        });

        return this.getCurrentFileDefectInstances();
    }

    private void checkSuppressWarnings(CompilationUnit compilationUnit, List<ASTNode> modifiers) {
        // getAnnotation returns an Optional, so at most one defect is recorded per declaration.
        Optional<Annotation> annotation = JavaCommentUtil.getAnnotation(modifiers, "SuppressWarnings");
        annotation.ifPresent((anno) -> {
            int bugLineNum = compilationUnit.getLineNumber(anno.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(anno.getStartPosition()) + 1;
            DefectInstance instance = this.createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            // The AST nodes are kept so the fix can compute line ranges later without reparsing.
            instance.getContext().add("compilationUnit", compilationUnit);
            instance.getContext().add("anno", anno);
            saveDefectInstance(instance);
        });

    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        CompilationUnit compilationUnit = (CompilationUnit) defectInstance.getContext().get("compilationUnit").get(0);
        Annotation annotation = (Annotation) defectInstance.getContext().get("anno").get(0);
        int from = compilationUnit.getLineNumber(annotation.getStartPosition());
        int to = compilationUnit.getLineNumber(annotation.getStartPosition() + annotation.getLength());
        // When the lines are shared the method returns before setting the fix description, the
        // fixed flag or the AUTOFIX status.
        if (sharesLineWithDeclaration(compilationUnit, annotation, from, to)) {
            return;
        }
        JavaCodeUtils.deleteLines(defectInstance, from, to);
        defectInstance.setFixDesc("Remove @SuppressWarnings");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    /**
     * Returns true when any other modifier or the type name has a line range that intersects
     * from..to; a parent other than a type declaration gives false.
     */
    private static boolean sharesLineWithDeclaration(CompilationUnit cu, Annotation annotation, int from, int to) {
        if (!(annotation.getParent() instanceof AbstractTypeDeclaration)) {
            return false;
        }
        AbstractTypeDeclaration declaration = (AbstractTypeDeclaration) annotation.getParent();
        // The modifiers are copied into a new list so that removing the annotation does not change
        // the live AST list.
        List<ASTNode> others = new ArrayList<ASTNode>(declaration.modifiers());
        others.remove(annotation);
        others.add(declaration.getName());
        for (ASTNode node : others) {
            int start = cu.getLineNumber(node.getStartPosition());
            int end = cu.getLineNumber(node.getStartPosition() + node.getLength());
            if (start <= to && end >= from) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lazily creates the rule's FixerInfo and caches it in the inherited field.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.SUPPRESS_WARNINGS;
            fixerInfo.description = DefectFixerType4Java.SUPPRESS_WARNINGS.getDescription();
            this.fixerInfo = fixerInfo;
        }

        return this.fixerInfo;
    }
}
