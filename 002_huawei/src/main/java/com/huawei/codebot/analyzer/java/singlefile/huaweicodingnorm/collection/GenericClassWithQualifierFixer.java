/*
 * Reports each type parameter of a class or interface declaration that has no extends bound. For
 * example, T in class Box<T> is reported, while class Box<T extends Number> is not. A visitor
 * walks every TypeDeclaration in the compilation unit, including nested and local ones, and saves
 * one defect per unbounded parameter at its start position. Type parameters of generic methods are
 * not examined.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.collection;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检查泛型类中未声明上界的类型参数
 *
 */
public class GenericClassWithQualifierFixer extends JavaGenericDefectFixer {
    private static final Logger LOGGER = LoggerFactory.getLogger(GenericClassWithQualifierFixer.class);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = fileModel.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration ast) {
                List<TypeParameter> list = ast.typeParameters();
                for (TypeParameter typeParameter : list) {
                    // typeBounds holds the types after extends, so an empty list means the
                    // parameter is unbounded.
                    if (!typeParameter.typeBounds().isEmpty()) {
                        continue;
                    }
                    final int bugLineNum = compilationUnit.getLineNumber(typeParameter.getStartPosition());
                    // JDT's zero-based column is passed through unchanged.
                    final int bugColumnNum = compilationUnit.getColumnNumber(typeParameter.getStartPosition());

                    DefectInstance defectInstance = createADummyDefectInstance(
                            bugLineNum, bugLineNum, bugColumnNum);
                    saveDefectInstance(defectInstance);
                }

                // Returning true continues into the members, so nested type declarations are
                // checked too.
                return true;
            }

        });
        return null;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first request and then reused.
        if (this.fixerInfo == null) {
            FixerInfo newInfo = new FixerInfo();
            newInfo.type = DefectFixerType4Java.GENERIC_CLASS_WITH_QUALIFIER;
            newInfo.description = DefectFixerType4Java.GENERIC_CLASS_WITH_QUALIFIER.getDescription();
            fixerInfo = newInfo;
        }
        return fixerInfo;
    }
}
