/*
 * Finds public or protected types, enums, fields and methods that have no Javadoc and records a
 * defect for each, with a generated Javadoc stub as the fix; a declaration also counts when
 * JavaCommentUtil.isAtInterface holds. A single JavadocVisitor run supplies four maps from
 * declaration to optional comment, and detectDefectsForFileModel filters each map. Methods are
 * also filtered by the exemptions that JavaCommentUtil reports. checkComment builds the stub lines
 * and the message, methodLines adds the method tags, and javadoc renders the stub using the
 * declaration's indent. Each fix puts the stub above the declaration's first source line, and all
 * saved defects are returned together.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.analyzer.java.visitor.JavadocVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * <p>
 * 类、枚举类、成员方法、成员，除getter/setter/main方法、覆写的父类方法外，必须编写javadoc。
 **/
public class JavaDocScopeFixer extends JavaGenericDefectFixer {
    
    /**
     * All four passes read the same visitor run, and each one calls checkComment only when the
     * Optional comment is empty, so a documented declaration never produces a defect.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit cu = fileModel.getCompilationUnit();
        JavadocVisitor javadocVisitor = new JavadocVisitor(fileModel);
        cu.accept(javadocVisitor);
        
        javadocVisitor.getTypeJavaDoc().forEach((typeDeclaration, comment) -> {
            // Private and package-private types are skipped unless isAtInterface holds for them.
            if (JavaCommentUtil.isAtInterface(typeDeclaration) || JavaCommentUtil.isPublicOrProtected(typeDeclaration.modifiers())) {
                if (!comment.isPresent()) {
                    checkComment(cu, typeDeclaration);
                }
            }
        });
        
        javadocVisitor.getEnumJavaDoc().forEach((enumDeclaration, comment) -> {
            if (JavaCommentUtil.isAtInterface(enumDeclaration) || JavaCommentUtil.isPublicOrProtected(enumDeclaration.modifiers())) {
                if (!comment.isPresent()) {
                    checkComment(cu, enumDeclaration);
                }
            }
        });
        
        javadocVisitor.getFieldJavaDoc().forEach((fieldDeclaration, comment) -> {
            if (JavaCommentUtil.isAtInterface(fieldDeclaration) || JavaCommentUtil.isPublicOrProtected(fieldDeclaration.modifiers())) {
                if (!comment.isPresent()) {
                    checkComment(cu, fieldDeclaration);
                }
            }
        });
        
        // The exemptions are checked before the missing-comment test, so an exempt method is
        // skipped whether or not it has a Javadoc.
        javadocVisitor.getMethodJavaDoc().forEach((methodDeclaration, comment) -> {
            if (JavaCommentUtil.isAtInterface(methodDeclaration) || JavaCommentUtil.isPublicOrProtected(methodDeclaration.modifiers())) {
                if (JavaCommentUtil.isOverrided(methodDeclaration) || JavaCommentUtil.isTestMethod(methodDeclaration)) {
                    return;
                }
                
                if (JavaCommentUtil.isGetterSetter(methodDeclaration)
                    || JavaCommentUtil.isLikeGetterSetter(methodDeclaration)) {
                    return;
                }
                
                if (JavaCommentUtil.isMainMethod(methodDeclaration) || JavaCommentUtil.isThisSuper(methodDeclaration)) {
                    return;
                }
                if (!comment.isPresent()) {
                    checkComment(cu, methodDeclaration);
                }
            }
        });
        
        return getCurrentFileDefectInstances();
    }
    
    private void checkComment(CompilationUnit cu, ASTNode node) {
        List<String> lines = new ArrayList<>();
        // The date comes from the local clock, so fixing the same file on different days gives
        // different @since lines.
        String simpleDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ASTNode bug;
        String message;
        if (node instanceof TypeDeclaration) {
            TypeDeclaration typeDeclaration = (TypeDeclaration) node;
            SimpleName name = typeDeclaration.getName();
            lines.add(name.getIdentifier());
            lines.add("");
            lines.add("@since " + simpleDate);
            bug = name;
            message = "Missing javadoc on type '" + name.getIdentifier() + "' which is public or protected";
        } else if (node instanceof EnumDeclaration) {
            EnumDeclaration enumDeclaration = (EnumDeclaration) node;
            SimpleName name = enumDeclaration.getName();
            lines.add(name.getIdentifier());
            lines.add("");
            lines.add("@since " + simpleDate);
            bug = name;
            message = "Missing javadoc on enum '" + name.getIdentifier() + "' which is public or protected";
        } else if (node instanceof FieldDeclaration) {
            FieldDeclaration fieldDeclaration = (FieldDeclaration) node;
            // Only the first fragment names the field, so "public int a, b;" produces a message
            // and stub for 'a' only.
            SimpleName name = ((VariableDeclarationFragment) fieldDeclaration.fragments().get(0)).getName();
            lines.add(name.getIdentifier());
            bug = name;
            message = "Missing javadoc on field '" + name.getIdentifier() + "' which is public or protected";
        } else if (node instanceof MethodDeclaration) {
            MethodDeclaration methodDeclaration = (MethodDeclaration) node;
            SimpleName name = methodDeclaration.getName();
            lines.add(name.getIdentifier());
            methodLines(lines, methodDeclaration);
            bug = name;
            message = "Missing javadoc on method '" + name.getIdentifier() + "' which is public or protected";
        } else {
            return;
        }
        DefectInstance instance = createDefectInstance(cu, bug);
        instance.setMessage(message);
        
        // The stub is inserted above the line where the declaration node starts. getLineNumber is
        // 1-based while the cached file lines are 0-based, hence line - 1.
        int line = cu.getLineNumber(node.getStartPosition());
        String current = getCurrentFileLines().get(line - 1);
        // The stub reuses the indent of the declaration's line and is followed by a line break and
        // that line unchanged, so the update turns one line into stub plus original.
        String fixed = javadoc(StringUtil.getIndent(current), lines) + getLineBreak() + current;
        JavaCodeUtils.updateLines(instance, line, current, fixed);
        instance.setFixDesc("Add Javadoc");
        saveDefectInstance(instance);
    }
    
    private void methodLines(List<String> lines, MethodDeclaration methodDeclaration) {
        if (methodDeclaration.parameters().isEmpty() && methodDeclaration.thrownExceptionTypes().isEmpty()
            && (methodDeclaration.getReturnType2() == null || methodDeclaration.getReturnType2().toString()
            .equals("void"))) {
            return;
        }
        lines.add("");
        for (Object param : methodDeclaration.parameters()) {
            SingleVariableDeclaration svd = (SingleVariableDeclaration) param;
            // The parameter name is repeated as a placeholder description, so the generated tag is
            // not left bare.
            lines.add("@param " + svd.getName().getIdentifier() + " " + svd.getName().getIdentifier());
        }
        if (methodDeclaration.getReturnType2() != null && !methodDeclaration.getReturnType2().toString().equals(
                "void")) {
            lines.add("@return " + methodDeclaration.getReturnType2().toString());
        }
        for (Object exception : methodDeclaration.thrownExceptionTypes()) {
            SimpleType simpleType = (SimpleType) exception;
            lines.add("@throws " + simpleType.getName().getFullyQualifiedName() + " " + simpleType
                .getName()
                .getFullyQualifiedName());
        }
        return;
    }
    
    private String javadoc(String indent, List<String> lines) {
        StringBuilder sb = new StringBuilder(indent);
        sb.append("/**").append(getLineBreak());
        for (String line : lines) {
            sb.append(indent).append(" *");
            if (!line.isEmpty()) {
                sb.append(" ");
            }
            sb.append(line).append(getLineBreak());
        }
        sb.append(indent).append(" */");
        return sb.toString();
    }
    
    /**
     * Creates the FixerInfo on first call and caches it in the inherited field; the local variable
     * shadows that field until it is assigned to this.fixerInfo.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.JAVA_DOC_SCOPE;
            fixerInfo.description = DefectFixerType4Java.JAVA_DOC_SCOPE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
    
}
