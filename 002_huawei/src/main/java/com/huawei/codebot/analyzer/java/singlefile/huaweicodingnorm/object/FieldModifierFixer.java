/*
 * Reports public fields that are not declared final, placing each defect at the start of the
 * field's type. The visitor passes every FieldDeclaration in the compilation unit, nested types'
 * fields included, to checkField. checkField inspects the written modifiers and saves a defect
 * through the inherited saveDefectInstance.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.object;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * 类成员变量修饰符
 * public的成员变量应声明为final，否则报缺陷
 */

public class FieldModifierFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass jc) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = jc.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(FieldDeclaration node) {
                checkField(compilationUnit, node);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkField(CompilationUnit compilationUnit, FieldDeclaration field) {
        List modifiers = field.modifiers();
        // Only modifiers written in the source are inspected, except that interface fields are
        // implicitly final. A public static field without final is also reported.
        boolean inInterface = field.getParent() instanceof TypeDeclaration
                && ((TypeDeclaration) field.getParent()).isInterface();
        // For example, public int count; is reported and public final int count; is not. A private
        // or package-private field is never reported, whether or not it is final.
        if (!inInterface && JavaCodeUtils.isPublic(modifiers) && !JavaCodeUtils.isFinal(modifiers)) {
            Type type = field.getType();
            // The location is the start of the declared type, not the name. One defect is saved
            // per declaration, even when it declares several names, as in public int a, b;.
            int bugLineNum = compilationUnit.getLineNumber(type.getStartPosition());
            // 1 is added because JDT columns start at 0.
            int bugColumnNum = compilationUnit.getColumnNumber(type.getStartPosition()) + 1;
            DefectInstance di = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            saveDefectInstance(di);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FIELD_MODIFIER;
            fixerInfo.description = DefectFixerType4Java.FIELD_MODIFIER.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
