/*
 * Flags infix expressions whose result does not depend on operand values. One kind is == or !=
 * between operands with identical source text. The other is a parseInt, parseLong or parseShort
 * call on Integer, Long or Short compared with that wrapper's MAX_VALUE or MIN_VALUE by an
 * operator that always or never holds. detectDefectsForFileModel makes two passes over the file:
 * the first fills floatingNames with float and double variable names, and the second checks every
 * infix expression. The set is instance state cleared at the start of each file. It must be
 * complete before the second pass, because mayDifferFromItself reads it.
 */
package com.huawei.codebot.analyzer.java.singlefile.coverity;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class ConstantExpressionResultFixer extends JavaGenericDefectFixer {
    /**
     * Maps the receiver text to the only parse method checked for it; a call through
     * java.lang.Integer, or a method such as Integer.valueOf, does not match.
     */
    private static final Map<String, String> INTEGER_TYPES = new HashMap<String, String>() {{
        put("Integer", "parseInt");
        put("Long", "parseLong");
        put("Short", "parseShort");
    }};

    /**
     * Names declared as float or double in the file being checked, whatever their scope; such a
     * variable compared with itself is a NaN test.
     */
    private final Set<String> floatingNames = new HashSet<>();

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Cleared so names collected from an earlier file cannot exempt operands in this one.
        floatingNames.clear();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(SingleVariableDeclaration node) {
                // Varargs and extra-dimension parameters such as double... xs or double xs[] name
                // arrays, not floating values, so they are left out; double[] xs is already
                // excluded because its type is not a PrimitiveType.
                if (isFloating(node.getType()) && !node.isVarargs() && node.getExtraDimensions() == 0) {
                    floatingNames.add(node.getName().getIdentifier());
                }
                return true;
            }

            @Override
            public boolean visit(VariableDeclarationFragment node) {
                ASTNode parent = node.getParent();
                // Fragments of fields, local declarations and for-loop initializers carry their
                // type on the parent; under any other parent the type is null and isFloating(null)
                // is false.
                Type type = parent instanceof FieldDeclaration ? ((FieldDeclaration) parent).getType()
                        : parent instanceof VariableDeclarationStatement ? ((VariableDeclarationStatement) parent).getType()
                        : parent instanceof VariableDeclarationExpression
                        ? ((VariableDeclarationExpression) parent).getType() : null;
                if (isFloating(type) && node.getExtraDimensions() == 0) {
                    floatingNames.add(node.getName().getIdentifier());
                }
                return true;
            }
        });
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(InfixExpression node) {
                checkInfixExpressionExpression(compilationUnit, node);
                // Returning true lets nested infix expressions be visited too, so a == a && b == b
                // checks the && node and then each side.
                return super.visit(node);
            }
        });
        return this.getCurrentFileDefectInstances();
    }

    private void checkInfixExpressionExpression(CompilationUnit compilationUnit, InfixExpression expression) {
        checkSameOperands(compilationUnit, expression);
        checkOutOfBoundary(compilationUnit, expression);
    }

    private void checkSameOperands(CompilationUnit compilationUnit, InfixExpression expression) {
        InfixExpression.Operator operator = expression.getOperator();
        Expression leftOperand = expression.getLeftOperand();
        Expression rightOperand = expression.getRightOperand();
        // Identical text means x == x or p.q != p.q is reported. A float or double d is exempt
        // because d != d is true for NaN, and method calls are exempt because two calls can return
        // different values.
        if ((operator == InfixExpression.Operator.EQUALS ||
                operator == InfixExpression.Operator.NOT_EQUALS) && leftOperand.toString().equals(rightOperand.toString())
                && !mayDifferFromItself(leftOperand)) {
            int bugLineNum = compilationUnit.getLineNumber(expression.getStartPosition());
            DefectInstance instance = this.createADummyDefectInstance(bugLineNum, bugLineNum);
            instance.setMessage("'" + expression + "' is always true/false regardless of the values of its operands");
            saveDefectInstance(instance);
        }
    }

    /**
     * Names are matched by identifier alone, ignoring scope: a double v declared anywhere in the
     * file also exempts an int v elsewhere. this.ratio and obj.ratio are both looked up as ratio,
     * while operands of other kinds, such as a[0], are not exempt.
     */
    private boolean mayDifferFromItself(Expression operand) {
        if (operand instanceof MethodInvocation) {
            return true;
        }
        // The parser resolves no bindings, so a variable's type is taken from its declaration.
        SimpleName name = operand instanceof SimpleName ? (SimpleName) operand
                : operand instanceof FieldAccess ? ((FieldAccess) operand).getName()
                : operand instanceof QualifiedName ? ((QualifiedName) operand).getName() : null;
        return name != null && floatingNames.contains(name.getIdentifier());
    }

    /**
     * Only primitive float and double count; the wrappers Float and Double do not.
     */
    private static boolean isFloating(Type type) {
        return type instanceof PrimitiveType && (((PrimitiveType) type).getPrimitiveTypeCode() == PrimitiveType.FLOAT
                || ((PrimitiveType) type).getPrimitiveTypeCode() == PrimitiveType.DOUBLE);
    }

    /**
     * Only one orientation is handled: a call on the left and a qualified constant on the right,
     * with the call's receiver and the constant's qualifier as the same text. Integer.parseInt(s)
     * > Integer.MAX_VALUE passes every check and is reported. Integer.MAX_VALUE <
     * Integer.parseInt(s) and Integer.parseInt(s) > Long.MAX_VALUE both return early.
     */
    private void checkOutOfBoundary(CompilationUnit compilationUnit, InfixExpression expression) {
        Expression leftOperand = expression.getLeftOperand();
        Expression rightOperand = expression.getRightOperand();
        if (!(leftOperand instanceof MethodInvocation && rightOperand instanceof QualifiedName)) {
            return;
        }
        MethodInvocation methodInvocation = (MethodInvocation) leftOperand;
        // A call with no receiver, such as parseInt(s), cannot be one of the mapped calls.
        if (methodInvocation.getExpression() == null) {
            return;
        }
        String className = methodInvocation.getExpression().toString();
        if (!INTEGER_TYPES.containsKey(className)) {
            return;
        }
        String methodName = methodInvocation.getName().getIdentifier();
        if (!methodName.equals(INTEGER_TYPES.get(className))) {
            return;
        }

        QualifiedName qualifiedName = (QualifiedName) rightOperand;
        String className2 = qualifiedName.getQualifier().toString();
        String var = qualifiedName.getName().getIdentifier();
        if (!className.equals(className2)) {
            return;
        }

        InfixExpression.Operator operator = expression.getOperator();
        if (!isConstantExpression(operator, var)) {
            return;
        }

        int bugLineNum = compilationUnit.getLineNumber(expression.getStartPosition());
        DefectInstance instance = this.createADummyDefectInstance(bugLineNum, bugLineNum);
        instance.setMessage("'" + expression.toString() + "' is always true/false regardless of the values of its operands");
        saveDefectInstance(instance);
    }

    /**
     * A parsed value always lies between the type's MIN_VALUE and MAX_VALUE, so > MAX_VALUE and <
     * MIN_VALUE are always false, and <= MAX_VALUE and >= MIN_VALUE are always true. Every other
     * operator or constant name returns false.
     */
    private boolean isConstantExpression(InfixExpression.Operator operator, String var) {
        if ((operator == InfixExpression.Operator.GREATER || operator == InfixExpression.Operator.LESS_EQUALS) && var.equals("MAX_VALUE")) {
            return true;
        } else if ((operator == InfixExpression.Operator.LESS || operator == InfixExpression.Operator.GREATER_EQUALS) && var.equals("MIN_VALUE")) {
            return true;
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.CONSTANT_EXPRESSION_RESULT;
            fixerInfo.description = DefectFixerType4Java.CONSTANT_EXPRESSION_RESULT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
