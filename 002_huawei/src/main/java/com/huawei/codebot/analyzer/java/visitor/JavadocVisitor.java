/*
 * Maps each type, enum, field and method declaration reached during a traversal to a wrapped
 * Javadoc, or to an empty Optional when none is found. A declaration whose attached Javadoc is
 * missing or has no tags falls back to the unit's Javadoc comments, taking one that starts on the
 * same line as the declaration and reading its raw text from the class's file lines. The typed
 * getters only filter the shared map, so they return nothing until the visitor has been accepted.
 */
package com.huawei.codebot.analyzer.java.visitor;

import com.huawei.codebot.analyzer.java.bean.JavaDoc;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class JavadocVisitor extends ASTVisitor {

    /**
     * Holds one entry per visited declaration after traversal, because each recording ends with
     * putIfAbsent of an empty Optional.
     */
    final Map<ASTNode, Optional<JavaDoc>> javaDocMap = new HashMap<>();

    final JavaClass javaClass;

    final List<Javadoc> javadocs;

    public JavadocVisitor(JavaClass javaClass) {
        this.javaClass = javaClass;
        // Every Javadoc-kind comment in the unit, used only by the same-line fallback; the raw
        // cast is needed because the comment list is untyped.
        this.javadocs = (List) javaClass.getCompilationUnit().getCommentList().stream()
                .filter(cmt -> cmt instanceof Javadoc).collect(Collectors.toList());
    }

    /**
     * @return 类、枚举、方法或字段结点对应的javadoc，没有注释则Optional.empty()对应
     */
    public Map<ASTNode, Optional<JavaDoc>> getJavaDocMap() {
        return javaDocMap;
    }

    public JavaClass getJavaClass() {
        return javaClass;
    }

    /**
     * @return 类结点对应的javadoc，没有注释则Optional.empty()对应
     */
    public Map<TypeDeclaration, Optional<JavaDoc>> getTypeJavaDoc() {
        // A new map is built on each call, so edits to it never reach javaDocMap; the other typed
        // getters filter the same way.
        Map<TypeDeclaration, Optional<JavaDoc>> typeJavaDoc = new HashMap<>();
        this.javaDocMap.forEach((node, javaDoc) -> {
            if (node instanceof TypeDeclaration) {
                typeJavaDoc.put((TypeDeclaration) node, javaDoc);
            }
        });
        return typeJavaDoc;
    }

    /**
     * @return enum结点对应的javadoc，没有注释则Optional.empty()对应(不包括enum的常量)
     */
    public Map<EnumDeclaration, Optional<JavaDoc>> getEnumJavaDoc() {
        Map<EnumDeclaration, Optional<JavaDoc>> enumJavaDoc = new HashMap<>();
        this.javaDocMap.forEach((node, javaDoc) -> {
            if (node instanceof EnumDeclaration) {
                enumJavaDoc.put((EnumDeclaration) node, javaDoc);
            }
        });
        return enumJavaDoc;
    }

    /**
     * @return 方法结点对应的javadoc，没有注释则Optional.empty()对应
     */
    public Map<MethodDeclaration, Optional<JavaDoc>> getMethodJavaDoc() {
        Map<MethodDeclaration, Optional<JavaDoc>> methodJavaDoc = new HashMap<>();
        this.javaDocMap.forEach((node, javaDoc) -> {
            if (node instanceof MethodDeclaration) {
                methodJavaDoc.put((MethodDeclaration) node, javaDoc);
            }
        });
        return methodJavaDoc;
    }

    /**
     * @return 字段结点对应的javadoc，没有注释则Optional.empty()对应
     */
    public Map<FieldDeclaration, Optional<JavaDoc>> getFieldJavaDoc() {
        Map<FieldDeclaration, Optional<JavaDoc>> fieldJavaDoc = new HashMap<>();
        this.javaDocMap.forEach((node, javaDoc) -> {
            if (node instanceof FieldDeclaration) {
                fieldJavaDoc.put((FieldDeclaration) node, javaDoc);
            }
        });
        return fieldJavaDoc;
    }

    @Override
    public boolean visit(TypeDeclaration node) {
        this.javadoc(node, node.getJavadoc());
        return super.visit(node);
    }

    @Override
    public boolean visit(EnumDeclaration node) {
        this.javadoc(node, node.getJavadoc());
        return super.visit(node);
    }

    @Override
    public boolean visit(FieldDeclaration node) {
        this.javadoc(node, node.getJavadoc());
        return super.visit(node);
    }

    @Override
    public boolean visit(MethodDeclaration node) {
        this.javadoc(node, node.getJavadoc());
        return super.visit(node);
    }

    /**
     * Lets subclasses record Javadoc for node kinds this class does not visit, under the same
     * fallback rules.
     */
    protected void getJavadoc(ASTNode node, Javadoc javadoc) {
        this.javadoc(node, javadoc);
    }

    private void javadoc(final ASTNode node, final Javadoc javadoc) {
        // A Javadoc with no tags, such as one holding only description text, is treated like a
        // missing one and re-read from the source lines.
        if (javadoc == null || javadoc.tags().isEmpty()) {
            CompilationUnit compilationUnit = this.javaClass.getCompilationUnit();
            final int lineNum = compilationUnit.getLineNumber(node.getStartPosition());
            // Line numbers are 1-based; the first Javadoc whose start line equals the
            // declaration's start line is used, and if none matches nothing is stored here.
            this.javadocs.stream()
                    .filter(doc -> compilationUnit.getLineNumber(doc.getStartPosition()) == lineNum)
                    .findFirst()
                    .ifPresent(doc -> {
                        final int from = compilationUnit.getLineNumber(doc.getStartPosition());
                        final int to = compilationUnit.getLineNumber(doc.getStartPosition() + doc.getLength());
                        JavaDoc javaDoc1 = new JavaDoc(this.javaClass.getFileLines().subList(from - 1, to), lineNum - 1);
                        // Unit column numbers are 0-based, so adding 1 gives a 1-based start;
                        // columnTo is the 0-based column just past the comment, which equals the
                        // 1-based column of its last character.
                        final int columnFrom = compilationUnit.getColumnNumber(doc.getStartPosition()) + 1;
                        final int columnTo = compilationUnit.getColumnNumber(doc.getStartPosition() + doc.getLength());
                        javaDoc1.setColumnFrom(columnFrom);
                        javaDoc1.setColumnTo(columnTo);
                        this.javaDocMap.put(node, Optional.of(javaDoc1));
                    });
        } else {
            JavaDoc javaDoc = new JavaDoc(javadoc, this.javaClass);
            this.javaDocMap.put(node, Optional.of(javaDoc));
        }
        // Keeps an entry stored above and otherwise records an empty Optional, so undocumented
        // declarations still appear in the map.
        this.javaDocMap.putIfAbsent(node, Optional.empty());
    }
}
