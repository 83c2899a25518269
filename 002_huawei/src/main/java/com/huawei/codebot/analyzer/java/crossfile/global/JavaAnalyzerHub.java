/*
 * Parses each given Java source file with JavaCodeAnalyzer and walks the resulting Eclipse JDT
 * syntax tree, handing every visited node to the observers registered on one shared hub. analyze
 * first records each CompilationUnit against its file path and then walks it, so an observer
 * receiving a node can find the file it came from through the node's root. postAnalyze then sends
 * one more notification with a null argument. The hub is a lazily created singleton, so its record
 * maps and path map are shared by every caller of getInstance. Observers must be added before
 * analyze runs, because java.util.Observable delivers notifications synchronously during the walk
 * and never replays them.
 */
package com.huawei.codebot.analyzer.java.crossfile.global;

import com.huawei.codebot.analyzer.java.crossfile.global.bean.ClassInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.FieldInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.MethodInfo;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.CreationReference;
import org.eclipse.jdt.core.dom.Dimension;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.ExportsDirective;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.IntersectionType;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.LineComment;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MemberRef;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.MethodRef;
import org.eclipse.jdt.core.dom.MethodRefParameter;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ModuleDeclaration;
import org.eclipse.jdt.core.dom.ModuleModifier;
import org.eclipse.jdt.core.dom.NameQualifiedType;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.OpensDirective;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.ProvidesDirective;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.RequiresDirective;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodReference;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.TypeMethodReference;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.core.dom.UnionType;
import org.eclipse.jdt.core.dom.UsesDirective;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.eclipse.jdt.core.dom.WildcardType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observers receive update(hub, node) once per visited node during analyze, and update(hub, null)
 * from postAnalyze, so a null argument is how they can tell the end-of-pass signal from a node.
 */
public class JavaAnalyzerHub extends Observable {
    /**
     * Used only by analyze, to report a file whose parse or walk threw.
     */
    private static final Logger logger = LoggerFactory.getLogger(JavaAnalyzerHub.class);

    /**
     * Created on the first getInstance call; releaseInstance swaps in a new object instead of
     * setting this back to null.
     */
    private static JavaAnalyzerHub analyzerHub;

    /**
     * value: 类信息
     */
    public Map<Class<?>, Map<String, ClassInfo>> classInfoRecord = new HashMap<>();

    /**
     * value: 类字段信息
     */
    public Map<Class<?>, Map<String, FieldInfo>> fieldInfoRecord = new HashMap<>();

    /**
     * value：类方法信息
     */
    public Map<Class<?>, Map<String, List<MethodInfo>>> methodInfoRecord = new HashMap<>();

    /**
     * key为AST语法树节点，value为所属的文件路径
     */
    Map<ASTNode, String> ast2FilePathMap = new HashMap<>();

    /**
     * Private, so only getInstance and releaseInstance create hubs; each new hub starts with empty
     * maps and no observers.
     */
    private JavaAnalyzerHub() {
    }

    /**
     * Synchronized on the class, so two threads making the first call cannot build two hubs; the
     * same object is returned until releaseInstance replaces it.
     */
    public static synchronized JavaAnalyzerHub getInstance() {
        if (analyzerHub == null) {
            analyzerHub = new JavaAnalyzerHub();
        }
        return analyzerHub;
    }

    /**
     * Does nothing when no hub exists yet, leaving the next getInstance to create one. Otherwise
     * the fresh hub has empty maps and no observers, so observers must be registered again.
     * Callers that kept the old reference go on using the old hub and its data.
     */
    public static synchronized void releaseInstance() {
        if (analyzerHub != null) {
            analyzerHub = new JavaAnalyzerHub();
        }
    }

    /**
     * Processes the paths in list order and reports each file's nodes before moving on to the next
     * file. Observers therefore see all nodes of the first file before any node of the second. An
     * empty list produces no notifications.
     */
    public void analyze(List<String> javaFilePaths) {
        for (String javaFilePath : javaFilePaths) {
            try {
                // The suffix test is case-sensitive, so a path ending in ".JAVA" is skipped, as is
                // any path that does not exist; neither case is logged.
                if (!javaFilePath.endsWith(".java") || !new File(javaFilePath).exists()) {
                    continue;
                }
                // An empty Optional is skipped silently; only a thrown exception reaches the log
                // below.
                Optional<CompilationUnit> optionalCU = JavaCodeAnalyzer.parseJavaFile(javaFilePath);
                if (optionalCU.isPresent()) {
                    CompilationUnit cu = optionalCU.get();
                    // Stored before the walk starts, so observers can already look up the path
                    // while the walk is running. Only CompilationUnit nodes are keys here, so an
                    // observer holding an inner node must go to node.getRoot() to find the path.
                    // ASTNode.equals is identity, so parsing the same path twice adds a second
                    // entry.
                    getAst2FilePathMap().put(cu, javaFilePath);
                    // A new visitor is created for each file, but it keeps no state of its own;
                    // everything it does goes through the enclosing hub.
                    UniqueVisitor visitor = new UniqueVisitor();
                    cu.accept(visitor);
                }
            } catch (Exception e) {
                // The loop continues with the next path. Notifications already sent for the
                // failing file are not withdrawn, so observers may hold partial results for that
                // file.
                logger.error("JavaAnalyzerHub analyze error: {}", javaFilePath, e);
            }
        }
    }

    /**
     * Meant to be called once every file has been passed to analyze. notifyObservers() with no
     * argument calls update with null. setChanged is required first, because Observable skips
     * notification while the changed flag is clear.
     */
    public void postAnalyze() {
        setChanged();
        notifyObservers();
    }

    /**
     * Returns the live map, not a copy, so entries added by a caller are visible to every other
     * user of this hub.
     */
    public Map<ASTNode, String> getAst2FilePathMap() {
        return ast2FilePathMap;
    }

    /**
     * An inner, non-static class, so each visitor is bound to the hub that created it. Every
     * override follows the same pattern: setChanged, notify with the node, then return
     * super.visit. That means observers see a node before any of its children (pre-order). Node
     * types with no override here are still traversed but raise no notification.
     */
    public class UniqueVisitor extends ASTVisitor {
        @Override
        public boolean visit(AnnotationTypeDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(AnnotationTypeMemberDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Reached after the enclosing ClassInstanceCreation or EnumConstantDeclaration has already
         * been notified, because the anonymous body is that node's last child.
         */
        @Override
        public boolean visit(AnonymousClassDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * For a[i], notified first, then the array expression a, then the index i.
         */
        @Override
        public boolean visit(ArrayAccess node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * For new int[3], notified first, then its ArrayType and the dimension expression, then
         * any initializer.
         */
        @Override
        public boolean visit(ArrayCreation node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Also reached for a bare initializer such as int[] a = {1, 2}, where no ArrayCreation
         * wraps it.
         */
        @Override
        public boolean visit(ArrayInitializer node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * For int[][], observers get this node, then PrimitiveType int, then two Dimension nodes,
         * since the element type is visited before the dimensions.
         */
        @Override
        public boolean visit(ArrayType node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The condition is visited next, then the optional message expression.
         */
        @Override
        public boolean visit(AssertStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Covers compound forms such as x += 1 too; the left-hand side is visited before the
         * right-hand side.
         */
        @Override
        public boolean visit(Assignment node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Raised for every brace-delimited body: methods, loops, catch and finally blocks,
         * initializers and lambda bodies.
         */
        @Override
        public boolean visit(Block node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Comment nodes live in the CompilationUnit's comment list rather than among its tree
         * children.
         */
        @Override
        public boolean visit(BlockComment node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(BooleanLiteral node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * A labelled break also produces a SimpleName notification for the label.
         */
        @Override
        public boolean visit(BreakStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The target type is visited before the cast operand.
         */
        @Override
        public boolean visit(CastExpression node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The caught parameter arrives next as a SingleVariableDeclaration, then the catch body
         * Block.
         */
        @Override
        public boolean visit(CatchClause node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(CharacterLiteral node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Visiting continues through the optional outer expression, type arguments, the created
         * type and the arguments; the anonymous body comes last.
         */
        @Override
        public boolean visit(ClassInstanceCreation node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The first notification for every file, always the root node. Its package declaration,
         * then its imports, then its type declarations follow.
         */
        @Override
        public boolean visit(CompilationUnit node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The condition, then-branch and else-branch follow in that order.
         */
        @Override
        public boolean visit(ConditionalExpression node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Raised for this(...) calls inside constructors; super(...) goes to
         * SuperConstructorInvocation instead.
         */
        @Override
        public boolean visit(ConstructorInvocation node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(ContinueStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Covers Type::new references.
         */
        @Override
        public boolean visit(CreationReference node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Part of the ArrayType and extra-dimension forms, one node per bracket pair.
         */
        @Override
        public boolean visit(Dimension node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Children are visited body first and condition second, matching their order in the
         * source.
         */
        @Override
        public boolean visit(DoStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * A lone semicolon statement.
         */
        @Override
        public boolean visit(EmptyStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The loop variable arrives as a SingleVariableDeclaration, then the iterated expression,
         * then the body.
         */
        @Override
        public boolean visit(EnhancedForStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Visited after its enum's EnumDeclaration, followed by its arguments and any anonymous
         * body.
         */
        @Override
        public boolean visit(EnumConstantDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(EnumDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * This and the other module directives occur only under a ModuleDeclaration, that is, in a
         * module-info source.
         */
        @Override
        public boolean visit(ExportsDirective node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Covers expr::name references whose left side is an expression.
         */
        @Override
        public boolean visit(ExpressionMethodReference node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Wraps an expression used as a statement. For System.out.println(x); the order is
         * ExpressionStatement, MethodInvocation, QualifiedName System.out, SimpleName System,
         * SimpleName out, SimpleName println, SimpleName x.
         */
        @Override
        public boolean visit(ExpressionStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * JDT uses this for this.x or call().f. A chain of plain names such as a.b comes through
         * as a QualifiedName instead.
         */
        @Override
        public boolean visit(FieldAccess node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * One declaration may hold several fields: private int a, b; gives this node, then its
         * type, then two VariableDeclarationFragment nodes.
         */
        @Override
        public boolean visit(FieldDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Initializers are visited first (often a VariableDeclarationExpression), then the
         * condition, the updaters and the body.
         */
        @Override
        public boolean visit(ForStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * An else-if chain appears as a nested IfStatement in the else branch, so a chain of three
         * conditions raises three notifications.
         */
        @Override
        public boolean visit(IfStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The imported name is itself a Name node, so each import also triggers QualifiedName and
         * SimpleName notifications for its parts.
         */
        @Override
        public boolean visit(ImportDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * A chain using one operator, such as a + b + c, is typically a single node whose later
         * operands are extended operands rather than nested nodes.
         */
        @Override
        public boolean visit(InfixExpression node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Covers both static and instance initializer blocks; its body Block follows.
         */
        @Override
        public boolean visit(Initializer node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(InstanceofExpression node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Appears in casts that name several bounds joined by ampersands.
         */
        @Override
        public boolean visit(IntersectionType node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Returns what ASTVisitor decides for doc comments. With the no-argument constructor used
         * here, doc tags are not descended into, so TagElement, TextElement, MemberRef, MethodRef
         * and MethodRefParameter under a Javadoc are not reached.
         */
        @Override
        public boolean visit(Javadoc node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The label arrives as a SimpleName before the labelled statement.
         */
        @Override
        public boolean visit(LabeledStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Untyped parameters arrive as VariableDeclarationFragment nodes and typed ones as
         * SingleVariableDeclaration. The body is a Block or a single expression.
         */
        @Override
        public boolean visit(LambdaExpression node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(LineComment node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(MarkerAnnotation node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(MemberRef node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Each name = value entry of a NormalAnnotation; the name is notified as a SimpleName
         * before the value.
         */
        @Override
        public boolean visit(MemberValuePair node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(MethodRef node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(MethodRefParameter node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Raised for both methods and constructors. Parameters come after it as
         * SingleVariableDeclaration nodes, then thrown types, then the body Block, which is absent
         * for abstract methods.
         */
        @Override
        public boolean visit(MethodDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The receiver expression, type arguments, method name and arguments are visited in that
         * order after this node.
         */
        @Override
        public boolean visit(MethodInvocation node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * One node per keyword such as public or static. Annotations in the same modifier list go
         * to their own annotation overrides.
         */
        @Override
        public boolean visit(Modifier node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Module directives follow as ExportsDirective, OpensDirective, ProvidesDirective,
         * RequiresDirective and UsesDirective nodes.
         */
        @Override
        public boolean visit(ModuleDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(ModuleModifier node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The qualified-name form of a type that carries annotations on its last part.
         */
        @Override
        public boolean visit(NameQualifiedType node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Its MemberValuePair children are notified after it.
         */
        @Override
        public boolean visit(NormalAnnotation node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(NullLiteral node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The literal is kept as source text, so 0x10 and 16 reach observers as different tokens.
         */
        @Override
        public boolean visit(NumberLiteral node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(OpensDirective node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * For package a.b; this arrives before any ImportDeclaration of the file.
         */
        @Override
        public boolean visit(PackageDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * For Map<String, Integer>, observers get this node, then SimpleType Map with SimpleName
         * Map, then String and Integer each as a SimpleType followed by its SimpleName.
         */
        @Override
        public boolean visit(ParameterizedType node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Parentheses are kept as their own node, so (a) and a reach observers differently.
         */
        @Override
        public boolean visit(ParenthesizedExpression node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Covers i++ and i--; prefix forms such as ++i, -x and !flag go to PrefixExpression.
         */
        @Override
        public boolean visit(PostfixExpression node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(PrefixExpression node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(ProvidesDirective node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Raised for primitive types and for void return types.
         */
        @Override
        public boolean visit(PrimitiveType node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * For a.b.c: QualifiedName a.b.c, QualifiedName a.b, SimpleName a, SimpleName b,
         * SimpleName c, since the qualifier is visited before the last name.
         */
        @Override
        public boolean visit(QualifiedName node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Used for a member type reached through a type, such as an inner type of a parameterized
         * outer type.
         */
        @Override
        public boolean visit(QualifiedType node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(RequiresDirective node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(ReturnStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The most frequent notification: every identifier, including those inside qualified
         * names, declarations, labels and annotation keys.
         */
        @Override
        public boolean visit(SimpleName node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The wrapped name follows, so a type String gives SimpleType then SimpleName String.
         */
        @Override
        public boolean visit(SimpleType node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(SingleMemberAnnotation node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Used for method and catch parameters, enhanced-for variables and typed lambda
         * parameters.
         */
        @Override
        public boolean visit(SingleVariableDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(StringLiteral node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Raised for super(...) calls; the arguments follow.
         */
        @Override
        public boolean visit(SuperConstructorInvocation node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Covers super.x field reads; the optional outer qualifier and the field name follow.
         */
        @Override
        public boolean visit(SuperFieldAccess node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(SuperMethodInvocation node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Covers super::name references.
         */
        @Override
        public boolean visit(SuperMethodReference node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * A default label has no expression. Cases sit among the SwitchStatement's statements, so
         * a case is followed by the statements under it.
         */
        @Override
        public boolean visit(SwitchCase node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(SwitchStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The lock expression, then the body Block.
         */
        @Override
        public boolean visit(SynchronizedStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(TagElement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(TextElement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * A qualified form such as Outer.this also notifies the qualifier name.
         */
        @Override
        public boolean visit(ThisExpression node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(ThrowStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Resources are visited first, then the body, then each CatchClause, then the finally
         * Block.
         */
        @Override
        public boolean visit(TryStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Covers classes and interfaces, including nested ones, each notified before its members.
         */
        @Override
        public boolean visit(TypeDeclaration node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Wraps a type declared inside a method body; the inner type declaration is then notified
         * as well.
         */
        @Override
        public boolean visit(TypeDeclarationStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Raised for expressions such as String.class; the type inside is notified next.
         */
        @Override
        public boolean visit(TypeLiteral node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(TypeMethodReference node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Raised for each generic parameter such as T in <T extends Number>, followed by its name
         * and bounds.
         */
        @Override
        public boolean visit(TypeParameter node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Appears as the exception type in a multi-catch clause.
         */
        @Override
        public boolean visit(UnionType node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(UsesDirective node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * The form a local declaration takes inside a for initializer.
         */
        @Override
        public boolean visit(VariableDeclarationExpression node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * int a = 1, b; gives one statement node, its type, then two fragments.
         */
        @Override
        public boolean visit(VariableDeclarationStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * Holds one variable name and its optional initializer; the initializer's nodes follow the
         * name.
         */
        @Override
        public boolean visit(VariableDeclarationFragment node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(WhileStatement node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }

        /**
         * A ? with an optional extends or super bound.
         */
        @Override
        public boolean visit(WildcardType node) {
            JavaAnalyzerHub.this.setChanged();
            JavaAnalyzerHub.this.notifyObservers(node);
            return super.visit(node);
        }
    }

}
