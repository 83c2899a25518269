/*
 * Flags floating values used in arithmetic or passed to the BigDecimal constructor, with no fix
 * code. One PreciseComputeVisitor pass supplies the infix expressions, the class instance
 * creations and the variable beans. An infix expression using +, -, * or / whose operands are all
 * numbers gets one defect per floating operand. A new BigDecimal call gets one when its first
 * argument is a literal with a decimal point.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;

/**
 * 数据类型：
 * 精确计算必须使用BigDecimal
 */
public class PreciseComputeFixer extends JavaGenericDefectFixer {
    /**
     * Other operators, such as comparisons or %, leave the operand list empty, and an empty list
     * yields no defect.
     */
    private static final List<InfixExpression.Operator> OPERATORS = Arrays.asList(
            InfixExpression.Operator.PLUS,
            InfixExpression.Operator.MINUS,
            InfixExpression.Operator.TIMES,
            InfixExpression.Operator.DIVIDE
    );

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = fileModel.getCompilationUnit();
        PreciseComputeVisitor visitor = new PreciseComputeVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        List<VariableBean> variableBeans = visitor.getVariableBeans();
        visitor.getInfixExpressions().forEach(infixExpression -> {
            InfixExpression.Operator operator = infixExpression.getOperator();
            List<Expression> expressions = new ArrayList<>();
            if (OPERATORS.contains(operator)) {
                expressions = JavaCodeUtils.infixOperands(infixExpression);
            }
            // Mixed expressions such as "total: " + 1.5 are skipped whole, since one operand is
            // not a number.
            if (expressions.stream().anyMatch(expression -> !JavaCodeUtils.isNumber(expression, variableBeans))) {
                return;
            }
            expressions.forEach(expression -> {
                // For price * 0.1 with int price, only 0.1 is flagged; with double price both are,
                // giving two defects at their own columns.
                if (isFloat(expression, variableBeans)) {
                    int bugLineNum = compilationUnit.getLineNumber(expression.getStartPosition());
                    int bugColumnNum = compilationUnit.getColumnNumber(expression.getStartPosition()) + 1;
                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                    instance.setMessage("Do not use floating number to compute with precision");
                    saveDefectInstance(instance);
                }
            });
        });
        visitor.getClassInstanceCreations().forEach(classInstanceCreation -> {
            Type type = classInstanceCreation.getType();
            // The type is matched by its written text, so a spelled-out java.math.BigDecimal is
            // not checked.
            if (type.toString().equals("BigDecimal")) {
                ASTNode firstArg = (ASTNode) classInstanceCreation.arguments().get(0);
                // new BigDecimal(0.1) is flagged, while new BigDecimal("0.1") and new
                // BigDecimal(1) are not.
                if (isFloatNumber(firstArg)) {
                    int bugLineNum = compilationUnit.getLineNumber(firstArg.getStartPosition());
                    int bugColumnNum = compilationUnit.getColumnNumber(firstArg.getStartPosition()) + 1;
                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                    instance.setMessage("Do not use floating number in 'new BigDecimal()'");
                    saveDefectInstance(instance);
                }
            }
        });
        return getCurrentFileDefectInstances();
    }

    private boolean isFloatNumber(ASTNode node) {
        // A literal counts as floating only if its text has a dot, so 1.0 and .5 do, but 1e3 and
        // 2f do not.
        return node instanceof NumberLiteral && node.toString().contains(".");
    }


    private boolean isFloat(ASTNode node, List<VariableBean> variableBeans) {
        if (isFloatNumber(node)) {
            return true;
        }
        if (node instanceof SimpleName) {
            // Case is ignored, so variables typed Double or Float count as floating as well.
            String type = JavaCodeUtils.getVarRawType(variableBeans, (SimpleName) node);
            return type.equalsIgnoreCase("float") || type.equalsIgnoreCase("double");
        }
        return false;
    }



    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.PRECISE_COMPUTE;
            fixerInfo.description = DefectFixerType4Java.PRECISE_COMPUTE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }

}
