/*
 * Flags fields and methods in types that JavaCodeUtils.isInterface accepts when they spell out
 * modifiers the language already implies, and attaches a rewritten source line to each finding.
 * The AST visitor hands every class and annotation type to check. check returns early unless the
 * type is accepted. It then tests each field for public, static or final, and each method or
 * annotation member for public or abstract. Each hit goes to saveInstance, which rewrites the line
 * holding the member's type and records one defect for that member.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class RedundantModifierFixer extends JavaGenericDefectFixer {
    private static final String FIELD_MSG = "Do not modify field in interface with 'public', 'static' and 'final'";
    private static final String METHOD_MSG = "Do not modify method in interface with 'public' and 'abstract'";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = fileModel.getCompilationUnit();

        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration typeDcl) {
                check(compilationUnit, typeDcl);
                // The default super.visit returns true, so the walk goes on into member types, and
                // nested interfaces get their own check.
                return super.visit(typeDcl);
            }

            @Override
            public boolean visit(AnnotationTypeDeclaration annoDcl) {
                check(compilationUnit, annoDcl);
                return super.visit(annoDcl);
            }
        });

        return getCurrentFileDefectInstances();
    }

    private void check(CompilationUnit compilationUnit, AbstractTypeDeclaration typeDeclaration) {
        if (!JavaCodeUtils.isInterface(typeDeclaration)) {
            return;
        }

        List<FieldDeclaration> fields;
        if (typeDeclaration instanceof TypeDeclaration) {
            TypeDeclaration typeDcl = (TypeDeclaration) typeDeclaration;
            // getFields returns an array; it is wrapped in a list so that both branches feed the
            // same loop.
            fields = Stream.of(typeDcl.getFields()).collect(Collectors.toList());
        } else {
            AnnotationTypeDeclaration annoDcl = (AnnotationTypeDeclaration) typeDeclaration;
            // Annotation types have no getFields, so their fields are filtered out of the raw
            // bodyDeclarations list, which is why the unchecked cast is needed.
            fields = (List) annoDcl.bodyDeclarations().stream().filter(decl -> decl instanceof FieldDeclaration)
                    .collect(Collectors.toList());
        }
        fields.forEach(field -> {
            List<ASTNode> modifiers = field.modifiers();
            // Any one of the three modifiers is enough. A field carrying all three still yields a
            // single defect, because saveInstance runs once per field.
            if (JavaCodeUtils.isPublic(modifiers) || JavaCodeUtils.isStatic(modifiers)
                    || JavaCodeUtils.isFinal(modifiers)) {
                saveInstance(compilationUnit, field);
            }
        });

        List<MethodDeclaration> methods;
        if (typeDeclaration instanceof TypeDeclaration) {
            TypeDeclaration typeDcl = (TypeDeclaration) typeDeclaration;
            methods = Stream.of(typeDcl.getMethods()).collect(Collectors.toList());
        } else {
            AnnotationTypeDeclaration annoDcl = (AnnotationTypeDeclaration) typeDeclaration;
            methods = (List) annoDcl.bodyDeclarations().stream().filter(decl -> decl instanceof MethodDeclaration)
                    .collect(Collectors.toList());
            // Annotation elements such as int value() are AnnotationTypeMemberDeclaration nodes,
            // not methods, so they get the public/abstract test here.
            annoDcl.bodyDeclarations().stream().filter(decl -> decl instanceof AnnotationTypeMemberDeclaration)
                    .forEach(decl -> {
                        List<ASTNode> modifiers = ((AnnotationTypeMemberDeclaration) decl).modifiers();
                        if (JavaCodeUtils.isPublic(modifiers) || JavaCodeUtils.isAbstract(modifiers)) {
                            saveInstance(compilationUnit, (ASTNode) decl);
                        }
                    });
        }
        methods.forEach(method -> {
            List<ASTNode> modifiers = method.modifiers();
            if (JavaCodeUtils.isPublic(modifiers) || JavaCodeUtils.isAbstract(modifiers)) {
                saveInstance(compilationUnit, method);
            }
        });
    }

    /**
     * The member's type node fixes both the reported line and the split point, so every modifier
     * written before the type on that line can be stripped.
     */
    private void saveInstance(CompilationUnit compilationUnit, ASTNode node) {
        ASTNode typeNode;
        if (node instanceof FieldDeclaration) {
            typeNode = ((FieldDeclaration) node).getType();
        } else if (node instanceof AnnotationTypeMemberDeclaration) {
            typeNode = ((AnnotationTypeMemberDeclaration) node).getType();
        } else {
            typeNode = ((MethodDeclaration) node).getReturnType2();
        }

        int bugLineNum = compilationUnit.getLineNumber(typeNode.getStartPosition());
        String line = getCurrentFileLines().get(bugLineNum - 1);
        // getColumnNumber is zero-based, so adding one gives a one-based column for the defect and
        // a split just after the type's first character. For "    public static final int X = 1;"
        // the type starts at 24, column is 25, left is "    public static final i" and right is
        // "nt X = 1;".
        int column = compilationUnit.getColumnNumber(typeNode.getStartPosition()) + 1;
        String left = line.substring(0, column);
        String right = line.substring(column);

        String msg;
        String fixCode;
        if (node instanceof FieldDeclaration) {
            msg = FIELD_MSG;

            // The replaces act on the left part only, turning the example into "    int X = 1;".
            // Modifiers written on an earlier line than the type are left as they are.
            fixCode = left.replace("public ", "").replace("static ", "").replace("final ", "") + right;
        } else {
            msg = METHOD_MSG;

            // Methods and annotation members share the method message and have public and abstract
            // stripped the same way.
            fixCode = left.replace("public ", "").replace("abstract ", "") + right;
        }

        // The defect spans just the type's line, and JavaCodeUtils.updateLine receives fixCode as
        // the new text for that line.
        DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, column);
        defectInstance.setMessage(msg);
        JavaCodeUtils.updateLine(defectInstance, bugLineNum, fixCode);

        saveDefectInstance(defectInstance);
        defectInstance.setFixDesc("Remove redundant modifier");
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and kept in the inherited fixerInfo field, so later calls return
        // the same object.
        if (fixerInfo == null) {
            FixerInfo fi = new FixerInfo();
            fi.type = DefectFixerType4Java.REDUNDANT_MODIFIER;
            fi.description = DefectFixerType4Java.REDUNDANT_MODIFIER.getDescription();

            fixerInfo = fi;
        }
        return fixerInfo;
    }
}
