/*
 * Reports casts to reference types that are not guarded by a matching type check in the same
 * method, initializer or field declaration. One AST visitor pass collects casts, instanceof tests,
 * infix expressions, isAssignableFrom calls and imports into a CastCheckElement, and checkCast
 * then tests each kept cast against those lists. A cast is left alone when any of three guards
 * sits in the same scope: an instanceof with the same operand and type text, a getClass comparison
 * in an equals-style guard, or an isAssignableFrom call on the same root variable. A cast whose
 * operand is a lambda is also left alone. Every other kept cast becomes a defect at its start
 * position.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;

/**
 * 类型转换缺陷检测器
 */
public class TypeCastFixer extends JavaGenericDefectFixer {
    /**
     * Cast target names skipped outright: the primitive names plus Object. Matching is by exact
     * type text, so a wrapper such as Integer is still checked.
     */
    private static final List<String> BASIC_TYPE = Arrays.asList(
            "byte", "short", "int", "long", "float", "double", "boolean", "char", "Object"
    );

    /**
     * Regexes tested against the whole text of the cast operand. A match exempts the cast only
     * when the file imports an android or androidx package (see filterSpecialCastExpression). The
     * second pattern catches operands containing a findViewById or getSystemService call.
     */
    private static final List<String> SPECIAL_CAST_EXPRESSIONS = Arrays.asList(
            ".*\\(?.obj\\)?",
            ".*(.findViewById|getSystemService)\\s*\\(.*"
    );

    /**
     * Method name that marks a call as a class-compatibility guard; the calls are collected for
     * validateIsAssignableFromMethod.
     */
    private static final String IS_ASSIGNABLE_FROM = "isAssignableFrom";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel)
            throws CodeBotRuntimeException {
        CompilationUnit cu = fileModel.getCompilationUnit();
        // The lists are read only after the whole traversal, so a guard that appears later in the
        // file still counts for an earlier cast.
        CastCheckElement castCheckElement = new CastCheckElement();
        cu.accept(
                new ASTVisitor() {
                    @Override
                    public boolean visit(CastExpression node) {
                        // Skips primitive or Object targets, array and generic types, and names
                        // made of one uppercase letter with an optional digit, such as T or K2.
                        // Only the remaining casts are kept for checking.
                        String type = node.getType().toString();
                        if (!BASIC_TYPE.contains(type)
                                && !type.contains("[]")
                                && !type.contains("<")
                                && !type.matches("[A-Z][0-9]?")) {
                            castCheckElement.casts.add(node);
                        }
                        // The default visit returns true, so children are traversed and casts
                        // nested inside a cast operand are collected too.
                        return super.visit(node);
                    }

                    @Override
                    public boolean visit(InstanceofExpression node) {
                        // Every instanceof is kept regardless of position;
                        // validateInstanceofLeftRightOperand filters them later by text and scope.
                        castCheckElement.instances.add(node);
                        return super.visit(node);
                    }

                    @Override
                    public boolean visit(InfixExpression node) {
                        // All infix expressions are kept; only getClass comparisons can pass
                        // validateGetClassMethod.
                        castCheckElement.infixExpressions.add(node);
                        return super.visit(node);
                    }

                    @Override
                    public boolean visit(MethodInvocation node) {
                        SimpleName simpleName = node.getName();
                        // Matched by simple name alone, whatever the receiver or argument count.
                        if (IS_ASSIGNABLE_FROM.equals(simpleName.getIdentifier())) {
                            castCheckElement.methodIsAssignableFromList.add(node);
                        }
                        return super.visit(node);
                    }

                    @Override
                    public boolean visit(ImportDeclaration node) {
                        // Imports feed validateAndroid, which decides whether the special operand
                        // patterns exempt a cast.
                        castCheckElement.importDeclarations.add(node);
                        return super.visit(node);
                    }
                }
        );

        // Runs only after cu.accept returns, because each check scans the complete lists.
        checkCast(cu, castCheckElement);

        return this.getCurrentFileDefectInstances();
    }

    /**
     * A cast outside any method, initializer or field declaration has no scope and is never
     * reported. For the rest, the three guard checks and the lambda test are all evaluated, and
     * any one being true suppresses the defect.
     */
    private void checkCast(CompilationUnit compilationUnit, CastCheckElement castCheckElement) {
        castCheckElement.casts.stream()
                .filter(filterSpecialCastExpression(castCheckElement.importDeclarations))
                .forEach(
                        cast -> findScope(cast).ifPresent(scope -> {
                            Expression expression = cast.getExpression();
                            final boolean hasLeftRightOperand = validateInstanceofLeftRightOperand(castCheckElement.instances,
                                    expression, cast, scope);

                            final boolean hasGetClassMethod = validateGetClassMethod(
                                    castCheckElement.infixExpressions, cast, scope);

                            final boolean isAssignableFrom = validateIsAssignableFromMethod(
                                    castCheckElement.methodIsAssignableFromList, cast, scope);

                            // A lambda operand, as in (Runnable) () -> {}, is exempt.
                            boolean isLambdaExpression = expression instanceof LambdaExpression;

                            if (hasLeftRightOperand || hasGetClassMethod || isAssignableFrom || isLambdaExpression) {
                                return;
                            }

                            int bugLineNum = compilationUnit.getLineNumber(cast.getStartPosition());
                            // JDT column numbers are zero-based, so adding one makes the reported
                            // column one-based like the line number.
                            int bugColumnNum =
                                    compilationUnit.getColumnNumber(cast.getStartPosition()) + 1;
                            // Start and end line are both the line where the cast starts.
                            DefectInstance instance = createADummyDefectInstance(
                                    bugLineNum,
                                    bugLineNum,
                                    bugColumnNum);
                            this.saveDefectInstance(instance);
                        })
                );
    }

    /**
     * Walks up from the parent to the nearest enclosing method, initializer or field declaration.
     * Casts and guards are compared by equals on this node. A guard inside an anonymous class
     * method therefore belongs to that inner method, while a lambda body shares its enclosing
     * method's scope.
     */
    private Optional<ASTNode> findScope(ASTNode node) {
        ASTNode tmp = node.getParent();
        while (tmp != null) {
            if (tmp instanceof MethodDeclaration
                    || tmp instanceof Initializer
                    || tmp instanceof FieldDeclaration) {
                return Optional.of(tmp);
            }
            tmp = tmp.getParent();
        }
        return Optional.empty();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4Java.TYPE_CAST;
            info.description = DefectFixerType4Java.TYPE_CAST.getDescription();
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }

    /**
     * Per-file buckets filled by the visitor in traversal order and read by checkCast. A fresh
     * instance per call keeps files apart.
     */
    private static class CastCheckElement {
        private final List<CastExpression> casts = new ArrayList<>();
        private final List<InstanceofExpression> instances = new ArrayList<>();
        private final List<InfixExpression> infixExpressions = new ArrayList<>();
        private final List<MethodInvocation> methodIsAssignableFromList = new ArrayList<>();
        private final List<ImportDeclaration> importDeclarations = new ArrayList<>();
    }

    /**
     * Keeps a cast when its operand text matches neither special pattern, or when the file has no
     * android import. Example: (TextView) view.findViewById(R.id.t) is dropped in a file importing
     * android.widget.TextView but checked in any other file.
     */
    private Predicate<CastExpression> filterSpecialCastExpression(List<ImportDeclaration> importDeclarations) {
        return x -> SPECIAL_CAST_EXPRESSIONS
                .stream().noneMatch(y -> x.getExpression().toString().matches(y))
                || !validateAndroid(importDeclarations);
    }

    /**
     * Splits each import name on dots and looks for a segment exactly equal to android or
     * androidx. An import like org.foo.androidkit does not count.
     */
    private boolean validateAndroid(List<ImportDeclaration> importDeclarations) {
        for (ImportDeclaration importDeclaration : importDeclarations) {
            final String name = importDeclaration.getName().toString();
            final String[] nameArray = name.split("\\.");
            if (Arrays
                    .stream(nameArray)
                    .anyMatch(x -> x.equals("android") || x.equals("androidx"))
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches an instanceof that satisfies three tests: its left operand text equals the cast
     * operand text, with one pair of parentheses removed from the operand; its right operand text
     * equals the cast type text; and it shares the cast's scope. The instanceof may sit anywhere
     * in that scope. Example: o instanceof Foo matches both (Foo) o and (Foo) (o).
     */
    private boolean validateInstanceofLeftRightOperand(List<InstanceofExpression> instances,
                                                       Expression expression, CastExpression cast, ASTNode scope) {
        return instances.stream()
                .anyMatch(
                        x -> {
                            if (expression instanceof ParenthesizedExpression) {
                                ParenthesizedExpression parenthesizedExpression = (ParenthesizedExpression) expression;
                                if (!x.getLeftOperand().toString().equals(parenthesizedExpression.getExpression().toString())) {
                                    return false;
                                }
                            } else if (!x.getLeftOperand().toString().equals(expression.toString())) {
                                return false;
                            }

                            if (!x.getRightOperand().toString().equals(cast.getType().toString())) {
                                return false;
                            }

                            return findScope(x).isPresent() && findScope(x).get().equals(scope);
                        }
                );
    }

    /**
     * Accepts an infix expression of two getClass() calls where exactly one receiver text equals
     * the cast operand and the cast type is the name of the nearest enclosing class. The
     * comparison must also guard the cast as tested in
     * validateGetClassMethodOperatorEqualsOrNotEquals and share its scope. Example inside class
     * Point: if (getClass() != obj.getClass()) { return false; } followed by (Point) obj.
     */
    private boolean validateGetClassMethod(List<InfixExpression> infixExpressions,
                                           CastExpression expression, ASTNode scope) {
        return infixExpressions
                .stream()
                .anyMatch(
                        x -> {
                            final Expression left = x.getLeftOperand();
                            final Expression right = x.getRightOperand();
                            if (!(left instanceof MethodInvocation)
                                    || !(right instanceof MethodInvocation)) {
                                return false;
                            }
                            final List<MethodInvocation> invocations = Arrays.asList(
                                    (MethodInvocation) left, (MethodInvocation) right);
                            // 1.(.getClass() == obj.getClass())
                            if (!invocations.stream()
                                    .allMatch(i -> i.getName().getIdentifier().equals("getClass"))) {
                                return false;
                            }

                            // A receiver-less getClass() has a null expression, which
                            // String.valueOf turns into the text null. Together with the next
                            // check, this requires exactly one of the two receivers to equal the
                            // cast operand, so obj.getClass() == obj.getClass() is rejected.
                            if (invocations
                                    .stream()
                                    .noneMatch(
                                            invocation -> String
                                                    .valueOf(invocation.getExpression())
                                                    .equals(expression.getExpression().toString())
                                    )
                            ) {
                                return false;
                            }

                            if (invocations.stream()
                                    .allMatch(
                                            invocation -> String
                                                    .valueOf(invocation.getExpression())
                                                    .equals(expression.getExpression().toString())
                                    )
                            ) {
                                return false;
                            }

                            // Finds the nearest enclosing type declaration of the cast. An enum or
                            // anonymous class is not a TypeDeclaration, so the walk passes it and
                            // reaches an outer class or ends with null.
                            ASTNode node = expression;
                            TypeDeclaration typeDeclaration = null;
                            while (node != null) {
                                if (node instanceof TypeDeclaration) {
                                    typeDeclaration = (TypeDeclaration) node;
                                    node = null;
                                } else {
                                    node = node.getParent();
                                }
                            }

                            if (typeDeclaration == null) {
                                return false;
                            }

                            // Compares the simple class name with the cast type text, so a cast
                            // written with a qualified name does not match.
                            if (!typeDeclaration.getName().getIdentifier().equals(expression.getType().toString())) {
                                return false;
                            }

                            if (!this.validateGetClassMethodOperatorEqualsOrNotEquals(x, expression)) {
                                return false;
                            }

                            return findScope(x).isPresent() && findScope(x).get().equals(scope);
                        }
                );
    }

    /**
     * Finds the nearest if statement enclosing the comparison and requires its then branch to be a
     * braced block. A then branch without braces never counts as a guard.
     */
    private boolean validateGetClassMethodOperatorEqualsOrNotEquals(InfixExpression infixExpression,
                                                                    CastExpression expression) {
        final Optional<IfStatement> ifStatementOptional = this.getIfStatementOptional(infixExpression);
        if (!ifStatementOptional.isPresent()) {
            return false;
        }
        final IfStatement ifStatement = ifStatementOptional.get();
        final Statement statement = ifStatement.getThenStatement();
        if (!(statement instanceof Block)) {
            return false;
        }
        Block block = (Block) statement;
        return this.validateOperatorEquals(infixExpression, expression, block)
                || this.validateOperatorNotEquals(infixExpression, expression, ifStatement, block);
    }

    /**
     * Returns the closest IfStatement ancestor, starting at the expression itself. The comparison
     * may sit in that statement's condition or anywhere in its branches.
     */
    private Optional<IfStatement> getIfStatementOptional(InfixExpression infixExpression) {
        ASTNode tmp = infixExpression;
        while (tmp != null) {
            if (tmp instanceof IfStatement) {
                return Optional.of((IfStatement) tmp);
            }
            tmp = tmp.getParent();
        }
        return Optional.empty();
    }

    /**
     * For ==, the cast must lie strictly inside the then block's character range. Example: a block
     * at offset 100 with length 60 covers a cast at 120 with length 10, because 100 < 120 and 160
     * > 130.
     */
    private boolean validateOperatorEquals(InfixExpression infixExpression,
                                           CastExpression expression, Block block) {
        if (infixExpression.getOperator() != InfixExpression.Operator.EQUALS) {
            return false;
        }

        return block.getStartPosition() < expression.getStartPosition()
                && block.getStartPosition() + block.getLength() > expression.getStartPosition() + expression.getLength();
    }

    /**
     * For !=, the then block must hold a direct return statement and the cast must start after the
     * if statement ends, which is the early-return form. A return nested deeper in the block does
     * not count.
     */
    private boolean validateOperatorNotEquals(InfixExpression infixExpression,
                                              CastExpression expression, IfStatement ifStatement, Block block) {
        if (infixExpression.getOperator() != InfixExpression.Operator.NOT_EQUALS) {
            return false;
        }
        if (block.statements().stream().noneMatch(x -> x instanceof ReturnStatement)) {
            return false;
        }
        return ifStatement.getStartPosition() + ifStatement.getLength() < expression.getStartPosition();
    }

    /**
     * Accepts an isAssignableFrom call within the same scope whose receiver variable is the root
     * of the cast's call chain and whose first argument is a class literal of the cast type.
     * Example: clazz.isAssignableFrom(Foo.class) guards (Foo) clazz.newInstance().
     */
    private boolean validateIsAssignableFromMethod(List<MethodInvocation> methodIsAssignableFromList,
                                                   CastExpression cast, ASTNode scope) {
        return methodIsAssignableFromList.stream()
                .anyMatch(method -> {
                    if (!this.validateSimpleName(cast, method)) {
                        return false;
                    }
                    if (!this.validateParameterType(cast, method)) {
                        return false;
                    }
                    return findScope(method).isPresent() && findScope(method).get().equals(scope);
                });
    }

    /**
     * Requires the guard's receiver to be a plain name and the cast operand to be a method call,
     * then follows the call chain leftwards to its root. Example: for (Foo) c.a().b(), the walk
     * goes from b() to c.a() and stops at the name c. A chain rooted in this, a field access or no
     * receiver leaves castSimpleName null and fails.
     */
    private boolean validateSimpleName(CastExpression castExpression, MethodInvocation methodInvocation) {
        if (!(methodInvocation.getExpression() instanceof SimpleName)) {
            return false;
        }
        SimpleName ifSimpleName = (SimpleName) methodInvocation.getExpression();
        if (!(castExpression.getExpression() instanceof MethodInvocation)) {
            return false;
        }
        MethodInvocation castMethodInvocation = (MethodInvocation) castExpression.getExpression();
        SimpleName castSimpleName = null;
        while (castMethodInvocation != null) {
            if (castMethodInvocation.getExpression() instanceof MethodInvocation) {
                castMethodInvocation = (MethodInvocation) castMethodInvocation.getExpression();
            } else if (castMethodInvocation.getExpression() instanceof SimpleName) {
                castSimpleName = (SimpleName) castMethodInvocation.getExpression();
                castMethodInvocation = null;
            } else {
                castMethodInvocation = null;
            }
        }

        if (castSimpleName == null) {
            return false;
        }

        return ifSimpleName.getIdentifier().equals(castSimpleName.getIdentifier());
    }

    private boolean validateParameterType(CastExpression castExpression, MethodInvocation methodInvocation) {
        // The method is matched by name alone, so a call with no argument is not a guard.
        if (methodInvocation.arguments().isEmpty()
                || !(methodInvocation.arguments().get(0) instanceof TypeLiteral)) {
            return false;
        }
        // Compares type text only, so Foo.class and a cast to a.b.Foo do not match.
        TypeLiteral typeLiteral = (TypeLiteral) methodInvocation.arguments().get(0);
        return typeLiteral.getType().toString().equals(castExpression.getType().toString());
    }

}
