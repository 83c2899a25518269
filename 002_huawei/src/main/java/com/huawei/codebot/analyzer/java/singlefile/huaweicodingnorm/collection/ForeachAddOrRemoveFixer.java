/*
 * Flags add or remove calls on a collection while that same collection is being iterated.
 * Iteration is either an enhanced for loop or a forEach call whose single argument is a lambda or
 * an expression method reference. One traversal collects enhanced for statements, all method
 * invocations, all variable declaration fragments and assignments, and the imports. Two passes
 * then match calls whose receiver text equals the iterated expression's text. A call is excused
 * when a variable of the same name is created anywhere in the file with a parameterized new of a
 * java.util.concurrent type. Inside enhanced for loops only, it is also excused when the next
 * statement is return, break or throw. Each hit is saved at the call's line and one-based column.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.collection;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * 遍历集合时增加或删除元素的检查器
 *
 */
public class ForeachAddOrRemoveFixer extends JavaGenericDefectFixer {
    /**
     * An ImportDeclaration's toString renders as "import pkg.Type;", so this prefix plus a simple
     * type name and ";" matches only a single-type import. A wildcard import never matches.
     */
    private static final String JUC_IMPORT_STATEMENT = "import java.util.concurrent.";

    /**
     * This covers a creation that names the type fully qualified, with no import.
     */
    private static final String COPY_ON_WRITE_ARRAY_LIST = "java.util.concurrent.CopyOnWriteArrayList";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = fileModel.getCompilationUnit();
        // Fragments and assignments come from the whole file, not from the enclosing method, and
        // later variables are matched against them by name only.
        final List<ASTNode> astNodeList = new ArrayList<>();
        final List<EnhancedForStatement> enhancedForStatements = new ArrayList<>();
        // This includes nested calls. Calls that are not named forEach are filtered out later.
        final List<MethodInvocation> methodInvocations = new ArrayList<>();
        final List<ImportDeclaration> importDeclarations = new ArrayList<>();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(EnhancedForStatement node) {
                enhancedForStatements.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(VariableDeclarationFragment node) {
                astNodeList.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(Assignment node) {
                astNodeList.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(ImportDeclaration node) {
                importDeclarations.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(MethodInvocation node) {
                methodInvocations.add(node);
                return super.visit(node);
            }
        });

        // Both passes append to the same defect list of this fixer.
        checkEnhancedForStatementAddOrRemove(compilationUnit, enhancedForStatements, astNodeList, importDeclarations);
        checkForEachAddOrRemove(compilationUnit, methodInvocations, astNodeList, importDeclarations);
        return getCurrentFileDefectInstances();
    }

    /**
     * 检查增强for循环
     *
     * @param compilationUnit      compilationUnit
     * @param enhancedForStatement enhancedForStatement
     * @param astNodeList          astNodeList
     * @param importDeclarations   importDeclarations
     */
    private void checkEnhancedForStatementAddOrRemove(final CompilationUnit compilationUnit,
                                                      List<EnhancedForStatement> enhancedForStatement,
                                                      List<ASTNode> astNodeList,
                                                      List<ImportDeclaration> importDeclarations) {
        // The visitor below collects every call in the whole statement, including calls in the
        // iterable expression and in nested loops and lambdas. For example, for (String s : list)
        // { list.remove(s); } yields list.remove(s), whose receiver "list" matches the loop
        // expression "list".
        for (EnhancedForStatement forStatement : enhancedForStatement) {
            final List<MethodInvocation> methodInvocations = new ArrayList<>();
            forStatement.accept(new ASTVisitor() {
                @Override
                public boolean visit(MethodInvocation node) {
                    methodInvocations.add(node);
                    return super.visit(node);
                }
            });
            // Passing true turns on the exemption for a following return, break or throw.
            checkAddOrRemove(compilationUnit, forStatement.getExpression(), methodInvocations, astNodeList,
                    importDeclarations, true);
        }
    }

    /**
     * 检查forEach遍历
     *
     * @param compilationUnit  compilationUnit
     * @param methodInvocation methodInvocation
     * @param astNodeList      astNodeList
     * @param importDeclarations  importDeclarations
     */
    private void checkForEachAddOrRemove(final CompilationUnit compilationUnit, List<MethodInvocation> methodInvocation,
                                         List<ASTNode> astNodeList, List<ImportDeclaration> importDeclarations) {
        for (MethodInvocation invocation : methodInvocation) {
            // Calls are selected by name alone, so the receiver's type is never checked.
            if (!"forEach".equals(invocation.getName().getIdentifier())) {
                continue;
            }
            List<ASTNode> arguments = invocation.arguments();
            if (arguments.size() != 1) {
                continue;
            }
            ASTNode astNode = arguments.get(0);
            // Each check returns at once unless the argument is of its kind, so at most one of
            // them acts.
            checkLambdaExpression(astNode, invocation, compilationUnit, astNodeList, importDeclarations);
            checkExpressionMethodReference(astNode, invocation, compilationUnit, astNodeList, importDeclarations);
        }
    }

    /**
     * 检查lambda类型的表达式
     *
     * @param astNode            astNode
     * @param invocation         invocation
     * @param compilationUnit    compilationUnit
     * @param astNodeList        astNodeList
     * @param importDeclarations importDeclarations
     */
    private void checkLambdaExpression(ASTNode astNode, MethodInvocation invocation,
                                       final CompilationUnit compilationUnit, List<ASTNode> astNodeList,
                                       List<ImportDeclaration> importDeclarations) {
        if (!(astNode instanceof LambdaExpression)) {
            return;
        }
        final List<MethodInvocation> lambdaMethodInvocations = new ArrayList<>();
        invocation.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                // The forEach call itself is left out. Calls in its receiver and its lambda body
                // are kept, for example list.add(y) in list.forEach(y -> list.add(y)).
                if (node != invocation) {
                    lambdaMethodInvocations.add(node);
                }
                return super.visit(node);
            }
        });
        // No exit-statement exemption applies here, since a return inside a lambda ends only the
        // current element's call. For an unqualified forEach(...) the expression is null, so
        // nothing is flagged.
        checkAddOrRemove(compilationUnit, invocation.getExpression(), lambdaMethodInvocations, astNodeList,
                importDeclarations, false);
    }

    /**
     * 检查类方法类型的表达式
     *
     * @param astNode            astNode
     * @param invocation         invocation
     * @param compilationUnit    compilationUnit
     * @param astNodeList        astNodeList
     * @param importDeclarations importDeclarations
     */
    private void checkExpressionMethodReference(ASTNode astNode, MethodInvocation invocation,
                                                CompilationUnit compilationUnit, List<ASTNode> astNodeList,
                                                List<ImportDeclaration> importDeclarations) {
        if (!(astNode instanceof ExpressionMethodReference)) {
            return;
        }
        ExpressionMethodReference expressionMethodReference = (ExpressionMethodReference) astNode;
        // For example, list.forEach(list::remove) has reference expression "list" equal to the
        // receiver "list" and the name remove, so it is flagged unless the concurrent-type check
        // passes.
        if (hasAddOrRemove(expressionMethodReference.getExpression(), invocation.getExpression(),
                expressionMethodReference.getName().getIdentifier())
                && !validateVariableDeclarationType(expressionMethodReference, astNodeList, importDeclarations)) {
            saveDefectInstance(compilationUnit, expressionMethodReference);
        }
    }

    /**
     * 检测是否含有add或者remove方法
     *
     * @param methodInvocations    methodInvocations
     * @param endLoopCheck         endLoopCheck
     * @param importDeclarations   importDeclarations
     * @param expression           遍历元素的表达式
     * @param compilationUnit      compilationUnit
     * @param variableStatementNot variableStatementNot
     */
    private void checkAddOrRemove(final CompilationUnit compilationUnit, Expression expression,
                                  List<MethodInvocation> methodInvocations, List<ASTNode> variableStatementNot,
                                  List<ImportDeclaration> importDeclarations, boolean endLoopCheck) {
        for (MethodInvocation methodInvocation : methodInvocations) {
            // True means the call is not excused by a following exit statement. When endLoopCheck
            // is false it is always true.
            boolean isEndLoop = !endLoopCheck || !isEndLoop(methodInvocation);
            if (hasAddOrRemove(methodInvocation.getExpression(), expression,
                    methodInvocation.getName().getIdentifier()) && isEndLoop
                    && !validateVariableDeclarationType(methodInvocation, variableStatementNot, importDeclarations)) {
                // Calls are reported in the order they were collected. One defect is saved per
                // matching call.
                saveDefectInstance(compilationUnit, methodInvocation);
            }
        }
    }

    /**
     * 保存缺陷实例
     *
     * @param compilationUnit compilationUnit
     * @param astNode         astNode
     */
    private void saveDefectInstance(CompilationUnit compilationUnit, ASTNode astNode) {
        final int bugLineNum = compilationUnit.getLineNumber(astNode.getStartPosition());
        // JDT columns are zero-based, so adding one reports a one-based column.
        final int bugColumnNum = compilationUnit.getColumnNumber(astNode.getStartPosition()) + 1;
        DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
        saveDefectInstance(defectInstance);
    }

    /**
     * 检查是否含有add或者remove方法
     *
     * @param methodExpression methodExpression
     * @param statementExpression statementExpression
     * @param methodName methodName
     * @return boolean
     */
    private boolean hasAddOrRemove(Expression methodExpression, Expression statementExpression, String methodName) {
        if (methodExpression == null || statementExpression == null) {
            return false;
        }
        // The check compares source text only. For example, this.list and list differ, while two
        // different variables that share the name list match.
        if (!methodExpression.toString().equals(statementExpression.toString())) {
            return false;
        }
        // The comparison is exact and case-sensitive, so addAll, removeIf and clear are not
        // matched.
        return methodName.equals("add") || methodName.equals("remove");
    }

    /**
     * 调用之后的下一条语句是否为return、break或throw
     *
     * @param methodInvocation method
     * @return boolean
     */
    private boolean isEndLoop(MethodInvocation methodInvocation) {
        // There is no enclosing block for a call outside any method body, such as in a field
        // initializer, and then the call is not excused.
        Optional<Block> blockOptional = getBlock(methodInvocation);
        if (!blockOptional.isPresent()) {
            return false;
        }
        Block block = blockOptional.get();
        List<ASTNode> statements = block.statements();
        // The statement of the block that holds the call, such as an assignment or an unbraced if.
        // A loop between the call and the block means the block lies outside the loop body, so no
        // statement of it ends the loop. A statement that is the block's last has nothing after it
        // and is not exempt.
        ASTNode statement = methodInvocation;
        while (statement.getParent() != block) {
            statement = statement.getParent();
            if (statement instanceof EnhancedForStatement || statement instanceof ForStatement
                    || statement instanceof WhileStatement || statement instanceof DoStatement) {
                return false;
            }
        }
        int index = statements.indexOf(statement);
        if (index == statements.size() - 1) {
            return false;
        }
        // For example, in if (found) { list.remove(x); break; }, the statement after the call is a
        // BreakStatement, so the call is excused.
        ASTNode astNode = statements.get(index + 1);
        return astNode instanceof ReturnStatement || astNode instanceof BreakStatement
                || astNode instanceof ThrowStatement;
    }

    /**
     * 判断类型是否为copyOnWriteArrayList
     *
     * @param astNode            astNode
     * @param variableStatementNot variableStatementNot
     * @param importDeclarations   importDeclarations
     * @return boolean
     */
    private boolean validateVariableDeclarationType(ASTNode astNode, List<ASTNode> variableStatementNot,
                                                    List<ImportDeclaration> importDeclarations) {
        // A receiver that is not a simple name, such as this.list or getList(), returns true. Such
        // calls are therefore never reported.
        Expression expression = getExpression(astNode);
        if (!(expression instanceof SimpleName)) {
            return true;
        }
        SimpleName simpleName = (SimpleName) expression;
        String identifier = simpleName.getIdentifier();
        // One matching creation anywhere excuses every use of that name. For example, list = new
        // CopyOnWriteArrayList<>() in one method excuses list.add in another.
        return variableStatementNot.stream()
                .anyMatch(x -> validateVariableDeclarationFragment(x, identifier, importDeclarations)
                        || validateAssignment(x, identifier, importDeclarations));
    }

    /**
     * 获取表达式
     *
     * @param astNode astNode
     * @return Expression
     */
    private Expression getExpression(ASTNode astNode) {
        // Other node kinds leave the expression null, which the caller treats as a non-simple
        // receiver.
        Expression expression = null;
        if (astNode instanceof MethodInvocation) {
            expression = ((MethodInvocation) astNode).getExpression();
        }
        if (astNode instanceof ExpressionMethodReference) {
            expression = ((ExpressionMethodReference) astNode).getExpression();
        }
        return expression;
    }

    /**
     * 判断使用了copyOnWriteArrayList的VariableDeclarationFragment
     *
     * @param astNode            astNode
     * @param identifier         identifier
     * @param importDeclarations importDeclarations
     * @return boolean
     */
    private boolean validateVariableDeclarationFragment(ASTNode astNode, String identifier,
                                                        List<ImportDeclaration> importDeclarations) {
        if (!(astNode instanceof VariableDeclarationFragment)) {
            return false;
        }
        VariableDeclarationFragment fragment = (VariableDeclarationFragment) astNode;
        if (!fragment.getName().getIdentifier().equals(identifier)) {
            return false;
        }
        // A declaration without an initializer gives null here, which fails the instanceof test
        // and returns false.
        Expression expression = fragment.getInitializer();
        return validateClassInstanceCreation(expression, importDeclarations);
    }

    /**
     * 判断使用了copyOnWriteArrayList的Assignment
     *
     * @param astNode            astNode
     * @param identifier         identifier
     * @param importDeclarations importDeclarations
     * @return boolean
     */
    private boolean validateAssignment(ASTNode astNode, String identifier,
                                       List<ImportDeclaration> importDeclarations) {
        if (!(astNode instanceof Assignment)) {
            return false;
        }
        Assignment assignment = (Assignment) astNode;
        Expression leftHandSide = assignment.getLeftHandSide();
        // Assignments to field accesses such as this.list = ... are ignored.
        if (!(leftHandSide instanceof SimpleName)) {
            return false;
        }
        SimpleName simpleName = (SimpleName) leftHandSide;
        if (!simpleName.getIdentifier().equals(identifier)) {
            return false;
        }
        return validateClassInstanceCreation(assignment.getRightHandSide(), importDeclarations);
    }

    /**
     * 判断类型是否为copyOnWriteArrayList
     *
     * @param expression expression
     * @param importDeclarations importDeclarations
     * @return boolean
     */
    private boolean validateClassInstanceCreation(Expression expression, List<ImportDeclaration> importDeclarations) {
        if (!(expression instanceof ClassInstanceCreation)) {
            return false;
        }
        ClassInstanceCreation classInstanceCreation = (ClassInstanceCreation) expression;
        Type type = classInstanceCreation.getType();
        // Only parameterized creations count. For example, new CopyOnWriteArrayList<>() qualifies,
        // but the raw new CopyOnWriteArrayList() does not.
        if (!(type instanceof ParameterizedType)) {
            return false;
        }
        ParameterizedType parameterizedType = (ParameterizedType) type;
        String typeStr = parameterizedType.getType().toString();
        // For example, typeStr "ConcurrentLinkedQueue" builds "import
        // java.util.concurrent.ConcurrentLinkedQueue;". Any type imported from that package
        // therefore qualifies, not only CopyOnWriteArrayList.
        String importStatement = JUC_IMPORT_STATEMENT + typeStr + ";";
        return importDeclarations.stream().anyMatch(x -> x.toString().contains(importStatement))
                || COPY_ON_WRITE_ARRAY_LIST.equals(typeStr);
    }

    /**
     * 获取方法调用所在的最近的Block
     *
     * @param methodInvocation methodInvocation
     * @return Optional
     */
    private Optional<Block> getBlock(MethodInvocation methodInvocation) {
        // The search starts from the parent and returns the nearest enclosing Block, or empty if
        // the root is reached without one.
        ASTNode astNode = methodInvocation.getParent();
        while (astNode != null) {
            if (astNode instanceof Block) {
                return Optional.of((Block) astNode);
            }
            astNode = astNode.getParent();
        }
        return Optional.empty();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first request and then reused.
        if (this.fixerInfo == null) {
            FixerInfo newInfo = new FixerInfo();
            newInfo.type = DefectFixerType4Java.FOREACH_ADD_OR_REMOVE;
            newInfo.description = DefectFixerType4Java.FOREACH_ADD_OR_REMOVE.getDescription();
            fixerInfo = newInfo;
        }
        return fixerInfo;
    }
}
