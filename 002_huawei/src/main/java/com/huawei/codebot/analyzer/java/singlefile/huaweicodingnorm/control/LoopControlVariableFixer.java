/*
 * Reports for loops whose body reassigns the variable tested in the loop condition, limited to
 * integer-typed variables. For each for statement in the walk, getIdentifier takes a simple name
 * from the condition. The two validateIntVariable methods then confirm it is declared with a
 * listed integer type, either in the loop header or among the statements of the enclosing block.
 * validateModifyLoopVariable scans the body's top-level expression statements and calls saveDefect
 * for each assignment, increment or decrement, and each match adds one defect positioned at the
 * for keyword.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.control;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class LoopControlVariableFixer extends JavaGenericDefectFixer {

    /**
     * Matched against the declared type's source text, so byte, char, arrays, qualified names such
     * as java.lang.Integer and var declarations never qualify.
     */
    private static final List<String> INT_TYPE_LIST = Arrays.asList("short",
                                                                    "int",
                                                                    "long",
                                                                    "Short",
                                                                    "Integer",
                                                                    "Long");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ForStatement node) {
                String identifier = getIdentifier(node);
                // A loop with no condition, a non-infix condition such as a method call, or no
                // simple-name operand is skipped, though the walk still enters its body.
                if (StringUtils.isBlank(identifier)) {
                    return super.visit(node);
                }

                // Gives the same result as internal || external: the header declaration is checked
                // first, and the enclosing block only when that fails.
                boolean isIntFlag = validateIntVariableInternal(node, identifier)
                        ? validateIntVariableInternal(node, identifier)
                        : validateIntVariableExternal(node, identifier);
                if (!isIntFlag) {
                    return super.visit(node);
                }

                validateModifyLoopVariable(node, identifier, compilationUnit);

                // Returning true lets nested for loops be checked separately against their own
                // condition variable.
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo newInfo = new FixerInfo();

            newInfo.type = DefectFixerType4Java.LOOP_CONTROL_VARIABLE;
            newInfo.description = DefectFixerType4Java.LOOP_CONTROL_VARIABLE.getDescription();

            fixerInfo = newInfo;
        }
        return fixerInfo;
    }

    private String getIdentifier(ForStatement node) {
        // Only the condition's top-level infix is read, so for i < n && j < m both operands are
        // infix expressions and the result is empty.
        Expression conditionExpression = node.getExpression();

        if (!(conditionExpression instanceof InfixExpression)) {
            return "";
        }

        InfixExpression infixExpression = (InfixExpression) conditionExpression;
        Expression leftOperand = infixExpression.getLeftOperand();
        Expression rightOperand = infixExpression.getRightOperand();

        if (!(leftOperand instanceof SimpleName) && !(rightOperand instanceof SimpleName)) {
            return "";
        }

        SimpleName simpleName;
        // The left operand wins when both are names, so i < n yields i but n > i yields n;
        // list.size() > i yields i.
        if (leftOperand instanceof SimpleName) {
            simpleName = (SimpleName) leftOperand;
        } else {
            simpleName = (SimpleName) rightOperand;
        }
        return simpleName.getIdentifier();
    }

    private boolean validateIntVariableInternal(ForStatement node, String identifier) {
        // Only declarations in the header count; for example, for (int i = 0, j = 0; ...) declares
        // both i and j as int. Initializers such as i = 0 are filtered out and left to the
        // external check.
        List<ASTNode> variableDeclarationExpressionList = node.initializers();
        variableDeclarationExpressionList = variableDeclarationExpressionList.stream()
                .filter(x -> x instanceof VariableDeclarationExpression)
                .collect(Collectors.toList());
        for (ASTNode astNode : variableDeclarationExpressionList) {
            VariableDeclarationExpression variableDeclarationExpression = (VariableDeclarationExpression) astNode;
            List<ASTNode> variableDeclarationFragmentList = variableDeclarationExpression.fragments();
            variableDeclarationFragmentList = variableDeclarationFragmentList.stream()
                    .filter(x -> x instanceof VariableDeclarationFragment)
                    .collect(Collectors.toList());
            for (ASTNode fragment : variableDeclarationFragmentList) {
                VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) fragment;
                if (variableDeclarationFragment.getName().getIdentifier().equals(identifier)) {
                    if (INT_TYPE_LIST.stream()
                            .anyMatch(x -> x.equals(variableDeclarationExpression.getType().toString()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean validateIntVariableExternal(ForStatement node, String identifier) {
        // Only a loop placed directly in a block is searched; a loop that is the unbraced body of
        // an if, for example, has no block parent and fails this check.
        ASTNode parent = node.getParent();

        if (!(parent instanceof Block)) {
            return false;
        }

        Block block = (Block) parent;
        // Scans every local declaration statement of that block, whether it comes before or after
        // the loop; fields, parameters and declarations in outer blocks are not searched.
        List<ASTNode> variableDeclarationStatementList = block.statements();
        variableDeclarationStatementList = variableDeclarationStatementList.stream()
                .filter(x -> x instanceof VariableDeclarationStatement)
                .collect(Collectors.toList());
        for (ASTNode astNode : variableDeclarationStatementList) {
            VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) astNode;
            List<ASTNode> fragments = variableDeclarationStatement.fragments();
            fragments = fragments.stream()
                    .filter(x -> x instanceof VariableDeclarationFragment)
                    .collect(Collectors.toList());
            for (ASTNode fragment : fragments) {
                VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) fragment;
                if (variableDeclarationFragment.getName().getIdentifier().equals(identifier)) {
                    if (INT_TYPE_LIST.stream().anyMatch(x -> x.equals(variableDeclarationStatement.getType().toString()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void validateModifyLoopVariable(ForStatement node, String identifier, CompilationUnit compilationUnit) {
        // A single-statement body without braces is not inspected.
        if (!(node.getBody() instanceof Block)) {
            return;
        }

        Block block = (Block) node.getBody();

        List<ASTNode> statements = block.statements();
        // Only statements directly in the body are examined. A change inside an if, a nested block
        // or an inner loop is not seen, nor is one made inside a larger expression such as
        // foo(i++).
        statements = statements.stream()
                .filter(x -> x instanceof ExpressionStatement)
                .collect(Collectors.toList());
        for (ASTNode astNode : statements) {
            ExpressionStatement expressionStatement = (ExpressionStatement) astNode;
            Expression expression = expressionStatement.getExpression();
            // Any assignment operator counts, so i = 0, i += 2 and i -= 1 are all reported; i++,
            // i-- and their prefix forms reach the other two branches.
            if (expression instanceof Assignment) {
                Assignment assignment = (Assignment) expression;
                Expression leftHandSide = assignment.getLeftHandSide();
                saveDefect(leftHandSide, identifier, compilationUnit, node);
            } else if (expression instanceof PostfixExpression) {
                PostfixExpression postfixExpression = (PostfixExpression) expression;
                Expression operand = postfixExpression.getOperand();
                saveDefect(operand, identifier, compilationUnit, node);
            } else if (expression instanceof PrefixExpression) {
                PrefixExpression prefixExpression = (PrefixExpression) expression;
                Expression operand = prefixExpression.getOperand();
                saveDefect(operand, identifier, compilationUnit, node);
            }
        }
    }

    private void saveDefect(Expression expression, String identifier, CompilationUnit compilationUnit,
                            ForStatement node) {
        // Only a bare name matches; a qualified form such as this.i is a different node type and
        // is ignored.
        if (!(expression instanceof SimpleName)) {
            return;
        }
        SimpleName simpleName = (SimpleName) expression;
        if (simpleName.getIdentifier().equals(identifier)) {
            // The defect marks the for statement's start rather than the modifying statement, so
            // two changes to the same variable produce two defects at the same position.
            int line = compilationUnit.getLineNumber(node.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
            DefectInstance defectInstance = createADummyDefectInstance(line, line, bugColumnNum);
            saveDefectInstance(defectInstance);
        }
    }
}
