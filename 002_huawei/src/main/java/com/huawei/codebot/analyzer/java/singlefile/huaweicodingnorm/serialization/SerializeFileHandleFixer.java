/*
 * Reports fields of type File or FileDescriptor that lack the transient modifier in types naming
 * Serializable among their implemented interfaces. An anonymous visitor checks every type
 * declaration, including nested ones, since it keeps descending. It passes each field of a
 * matching type to checkFileHandle, which saves a defect at the field's type. No fix code is
 * generated here.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.serialization;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class SerializeFileHandleFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration node) {
                List<Type> interfaces = node.superInterfaceTypes();
                // Interface and field types are compared by their source text, so only the exact
                // names Serializable, File and FileDescriptor match, not qualified forms such as
                // java.io.File.
                if(interfaces.stream().anyMatch(type -> "Serializable".equals(type.toString()))) {
                    FieldDeclaration[] fields = node.getFields();
                    Stream.of(fields).forEach(field -> checkFileHandle(compilationUnit, field));
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkFileHandle(CompilationUnit compilationUnit, FieldDeclaration field) {
        Type type = field.getType();
        // A declaration with several variables, e.g. "File a, b;", yields one defect, placed on
        // the shared type with a one-based column.
        if ((type.toString().equals("File") || type.toString().equals("FileDescriptor"))
                && !JavaCodeUtils.hasModifier(field.modifiers(), "transient")) {
            int bugLineNum = compilationUnit.getLineNumber(type.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(type.getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.setMessage(type + " field in class implemented Serializable should be transient");
            saveDefectInstance(instance);
        }
    }


    @Override
    public FixerInfo getFixerInfo() {
        // Created on the first call and reused afterwards.
        if(fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.SERIALIZE_FILE_HANDLE;
            fixerInfo.description = DefectFixerType4Java.SERIALIZE_FILE_HANDLE.getDescription();
        }
        return fixerInfo;
    }
}
