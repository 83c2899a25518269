/*
 * Reports empty blocks and empty switch statements, counting a body that holds only comments as
 * empty. One traversal collects every Block and SwitchStatement. It also collects the no-argument
 * constructor of any type that declares more than one constructor, and check later exempts it.
 * check drops nodes in exempt places and nodes that contain statements. checkComments then removes
 * the comments found by getRangedCommentList from the node's source and reports the node if what
 * remains ends in {}.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class AvoidEmptyBlockFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Both lists are filled during the traversal and used only afterwards, so the ignore list
        // is complete before any node is tested.
        final List<ASTNode> nodes = new ArrayList<>();
        final List<MethodDeclaration> ignores = new ArrayList<>();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(Block node) {
                nodes.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(SwitchStatement node) {
                nodes.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(TypeDeclaration node) {
                List<MethodDeclaration> constructors = Stream.of(node.getMethods()).filter(MethodDeclaration::isConstructor)
                        .collect(Collectors.toList());
                // An empty no-argument constructor is tolerated only when other constructors
                // exist. A lone one is checked like any other method body.
                if (constructors.size() > 1) {
                    constructors.stream().filter(constructor -> constructor.parameters().isEmpty())
                            .findAny().ifPresent(ignores::add);
                }
                return super.visit(node);
            }
        });
        check(nodes, ignores, javaClass);
        return getCurrentFileDefectInstances();
    }

    private void check(List<ASTNode> nodes, List<MethodDeclaration> ignores, JavaClass javaClass) {
        nodes.forEach(astNode -> {
            // An empty catch body is never reported.
            if (astNode.getParent() instanceof CatchClause) {
                return;
            }
            // These exemptions apply only when the node is a method's own body: overriding
            // methods, private constructors, ignored constructors, methods accepted by isPointcut
            // or isTolerate, and methods declared directly in an interface.
            if (astNode.getParent() instanceof MethodDeclaration) {
                MethodDeclaration method = ((MethodDeclaration) astNode.getParent());
                if (JavaCommentUtil.isOverrided(method)) {
                    return;
                }
                if (method.isConstructor() && JavaCodeUtils.isPrivate(method.modifiers())) {
                    return;
                }
                if (ignores.contains(method)) {
                    return;
                }
                if (JavaCommentUtil.isPointcut(method) || JavaCommentUtil.isTolerate(method)) {
                    return;
                }
                if (method.getParent() instanceof TypeDeclaration &&
                        ((TypeDeclaration) method.getParent()).isInterface()) {
                    return;
                }
            }
            // Lambda bodies such as () -> {} are never reported.
            if (astNode.getParent() instanceof LambdaExpression) {
                return;
            }
            // Any statement makes a block non-empty. Comments are not statements, so a block
            // holding only comments goes on to checkComments.
            if (astNode instanceof Block) {
                Block block = (Block) astNode;
                List statements = block.statements();
                if (statements != null && !statements.isEmpty()) {
                    return;
                }
            }
            // Case labels are SwitchCase statements in statements(), so only a switch with nothing
            // between its braces goes on.
            if (astNode instanceof SwitchStatement) {
                SwitchStatement switchStatement = (SwitchStatement) astNode;
                List statements = switchStatement.statements();
                if (statements != null && !statements.isEmpty()) {
                    return;
                }
            }
            checkComments(javaClass, astNode);
        });
    }

    private void checkComments(JavaClass javaClass, ASTNode node) {
        List<Comment> commentList = getRangedCommentList(javaClass, node);
        String nodeContent = JavaCodeUtils.getNodeContent(javaClass, node);
        for (Comment comment : commentList) {
            String commentContent = JavaCodeUtils.getNodeContent(javaClass, comment);
            nodeContent = StringUtils.replaceOnce(nodeContent, commentContent, "");
        }

        if (nodeContent.replaceAll("\\s", "").replaceAll(getLineBreak(), "").endsWith("{}")) {
            DefectInstance instance = createDefectInstance(javaClass.getCompilationUnit(), node);
            saveDefectInstance(instance);
        }
    }

    /**
     * Keeps only comments that lie wholly inside the node's source range, with both ends
     * inclusive. A null or empty comment list yields an empty list.
     */
    private List<Comment> getRangedCommentList(JavaClass javaClass, ASTNode astNode) {
        final List commentList = javaClass.getCompilationUnit().getCommentList();
        if (commentList == null || commentList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Comment> rangeCommentList = new ArrayList<>();
        for (Object node : commentList) {
            if (node instanceof Comment) {
                Comment comment = (Comment) node;
                if (comment.getStartPosition() >= astNode.getStartPosition()
                        && comment.getStartPosition() + comment.getLength() <= astNode.getStartPosition()
                        + astNode.getLength()) {
                    rangeCommentList.add(comment);
                }
            }
        }
        return rangeCommentList;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created on the first call and cached in the inherited fixerInfo field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.AVOID_EMPTY_BLOCK;
            fixerInfo.description = DefectFixerType4Java.AVOID_EMPTY_BLOCK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
