/*
 * Flags arithmetic that mixes numeric types around float and double, in two rounds over a single
 * ComputeCastVisitor pass. The first round takes float or double variables assigned an infix
 * expression and reports, with the ASSIGN message, the operands whose inferred type differs from
 * the declared one. The second round takes each remaining infix expression and reports, with the
 * COMPUTE message, type mixes that castType accepts. In generateFixCode the message selects the
 * rewrite: COMPUTE turns the expression into a BigDecimal chain, and ASSIGN prefixes the listed
 * operands with a cast.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * Computing using a float or double can lose precision
 */
public class ComputeCastFixer extends JavaGenericDefectFixer {
    /**
     * Both messages are compared again in generateFixCode to choose the fix, so a defect's message
     * decides which rewrite it receives.
     */
    private static final String COMPUTE = "Should use BigDecimal to avoid losing precision";
    private static final String ASSIGN = "Should make explicit type-casting when computing out of float or double";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        // first round
        ComputeCastVisitor visitor = new ComputeCastVisitor(compilationUnit);
        // The visitor collects variable beans and every infix expression in one traversal; both
        // rounds below read from it.
        compilationUnit.accept(visitor);

        List<VariableBean> variableBeans = visitor.getVariableBeans();
        List<InfixExpression> visitedInfix = new ArrayList<>();

        // Declared types are compared ignoring case, so Float and Double wrappers qualify too. The
        // type is stored lower-cased so the cast reads (float) or (double).
        variableBeans.stream()
                .filter(VariableBean::isAssignValue)
                .filter(bean -> {
                    String type = bean.getType();
                    return type.equalsIgnoreCase("float") || type.equalsIgnoreCase("double");
                })
                .filter(bean -> bean.getValue() instanceof InfixExpression)
                .forEach(bean -> {
                    InfixExpression infix = (InfixExpression) bean.getValue();
                    // The expression is marked as seen before its operands are checked, so the
                    // second round skips it even when no ASSIGN defect is raised.
                    visitedInfix.add(infix);

                    // if infixExp types are not consistency with declareType
                    List<Expression> exps = JavaCodeUtils.infixOperands(infix).stream()
                            .filter(expression -> {
                                // An operand is kept only when its type is known and differs from
                                // the declared one. For double d = a + 1 with int a, both operands
                                // are int and both are kept; for d = a + 1.5 only a is kept.
                                Optional<String> type = getNumberType(variableBeans, expression);
                                return type.filter(s -> !bean.getType().equalsIgnoreCase(s)).isPresent();
                            }).collect(Collectors.toList());
                    if (exps.size() > 0) {
                        int bugLineNum = compilationUnit.getLineNumber(infix.getStartPosition());
                        int bugColumnNum = compilationUnit.getColumnNumber(infix.getStartPosition()) + 1;
                        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                        instance.setMessage(ASSIGN);
                        instance.getContext().add("javaClass", javaClass);
                        instance.getContext().add("infix", infix);
                        // The list is stored as one context entry, which generateFixCode reads
                        // back with get(0) and casts to a List.
                        instance.getContext().add("exps", (Object) exps);
                        instance.getContext().add("type", bean.getType().toLowerCase(Locale.ROOT));
                        saveDefectInstance(instance);
                    }
                });

        // second round
        visitor.getInfixExpressions().stream()
                .filter(infix -> !visitedInfix.contains(infix))
                .forEach(infix -> {
            // if infixExp types are inconsistent
            Set<String> types = JavaCodeUtils.infixOperands(infix).stream()
                    .map(expression -> getNumberType(variableBeans, expression).orElse(""))
                    .collect(Collectors.toSet());
            // Unknown operand types map to an empty string, and the set keeps one copy of each
            // type. For f + 2 with float f, {float, int} gives float; for x * 3L with double x,
            // {double, long} gives double; {double, int} gives no defect.
            castType(types).ifPresent(type -> {
                int bugLineNum = compilationUnit.getLineNumber(infix.getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(infix.getStartPosition()) + 1;
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                instance.setMessage(COMPUTE);
                instance.getContext().add("javaClass", javaClass);
                instance.getContext().add("infix", infix);
                instance.getContext().add("type", type);
                saveDefectInstance(instance);
            });
        });

        return getCurrentFileDefectInstances();
    }

    /**
     * Maps + - * / to the BigDecimal method with the same meaning. Any other operator, such as %,
     * has no method and so gets no COMPUTE fix.
     */
    private Optional<String> bigDecimalMethod(InfixExpression.Operator operator) {
        if (operator.equals(InfixExpression.Operator.PLUS)) {
            return Optional.of("add");
        }
        if (operator.equals(InfixExpression.Operator.MINUS)) {
            return Optional.of("subtract");
        }
        if (operator.equals(InfixExpression.Operator.TIMES)) {
            return Optional.of("multiply");
        }
        if (operator.equals(InfixExpression.Operator.DIVIDE)) {
            return Optional.of("divide");
        }
        return Optional.empty();
    }

    /**
     * Only two mixes are reported: float with int or long yields float, and double with long
     * yields double. The result serves both as the stored type and as the floatValue or
     * doubleValue suffix of the fix.
     */
    private Optional<String> castType(Set<String> types) {
        if (types.contains("float") && (types.contains("int") || types.contains("long"))) {
            return Optional.of("float");
        }
        if (types.contains("double") && (types.contains("long"))) {
            return Optional.of("double");
        }
        return Optional.empty();
    }

    private Optional<String> getNumberType(List<VariableBean> variableBeans, Expression expression) {
        // Literals are classified by their text: 42 is int, 42L long, 1.5f float, and 1.5d or 1.5
        // double. Forms such as 0x1F or 1e3 match none of these and stay unknown.
        if (expression instanceof NumberLiteral) {
            String number = expression.toString();
            if (number.matches("[0-9]+")) {
                return Optional.of("int");
            }
            if (number.matches("[0-9]+[lL]")) {
                return Optional.of("long");
            }
            if (number.matches("[0-9.]+[fF]")) {
                return Optional.of("float");
            }
            if (number.matches("[0-9.]+[dD]") || number.matches("[0-9]+\\.[0-9]+")) {
                return Optional.of("double");
            }
        } else if (expression instanceof SimpleName) {
            // Names take their declared type from the beans: int and Integer give int, while long,
            // float and double are matched ignoring case so their wrappers count. Every other
            // expression kind, such as a method call, yields empty.
            String type = JavaCodeUtils.getVarType(variableBeans, (SimpleName) expression);
            if (type.equals("int") || type.equals("Integer")) {
                return Optional.of("int");
            }
            if (type.equalsIgnoreCase("long")) {
                return Optional.of("long");
            }
            if (type.equalsIgnoreCase("float")) {
                return Optional.of("float");
            }
            if (type.equalsIgnoreCase("double")) {
                return Optional.of("double");
            }
        }
        return Optional.empty();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        int lineNum = defectInstance.getMainBuggyLineNumber();
        JavaClass javaClass = (JavaClass) defectInstance.getContext().get("javaClass").get(0);
        InfixExpression infix = (InfixExpression) defectInstance.getContext().get("infix").get(0);
        String content = JavaCodeUtils.linesContent(javaClass, infix);
        String type = (String) defectInstance.getContext().get("type").get(0);

        String message = defectInstance.getMessage();
        if (message.equals(COMPUTE)) {
            // Returning here leaves the defect not marked as fixed.
            if (!bigDecimalMethod(infix.getOperator()).isPresent()) {
                return;
            }
            // Example for operands a, b, c with + and type float: new BigDecimal(a).add(new
            // BigDecimal(b)).add(new BigDecimal(c)).floatValue(). A quotient such as 1 / 3 has no
            // exact decimal, so divide rounds it to MathContext.DECIMAL128.
            bigDecimalMethod(infix.getOperator()).ifPresent(method -> {
                StringBuilder fixBigDecimal = new StringBuilder();
                List<Expression> expressions = JavaCodeUtils.infixOperands(infix);
                // The first operand opens the chain without a method call. Each later operand is
                // wrapped as .method(new BigDecimal(x)), and every operand keeps its source text.
                for (int i = 0; i < expressions.size(); i++) {
                    Expression expression = expressions.get(i);
                    if (i != 0) {
                        fixBigDecimal.append(".").append(method).append("(");
                    }
                    fixBigDecimal.append("new BigDecimal(");
                    fixBigDecimal.append(JavaCodeUtils.getRawSignature(javaClass, expression));
                    fixBigDecimal.append(")");
                    if (i != 0) {
                        fixBigDecimal.append(method.equals("divide") ? ", java.math.MathContext.DECIMAL128)" : ")");
                    }
                }
                // The type is float or double from castType, giving floatValue() or doubleValue().
                fixBigDecimal.append(".").append(type).append("Value()");
                String rawInfix = JavaCodeUtils.getRawSignature(javaClass, infix);
                // Every copy of the raw expression text in its lines is replaced, and the
                // BigDecimal import is requested through fixImport.
                JavaCodeUtils.updateLines(defectInstance, lineNum, content, content.replace(rawInfix, fixBigDecimal));
                JavaCodeUtils.fixImport(defectInstance, javaClass, "java.math.BigDecimal");
                defectInstance.setFixDesc("Use BigDecimal()");
            });
        } else if (message.equals(ASSIGN)) {
            @SuppressWarnings("unchecked")
            List<Expression> exps = (List<Expression>) defectInstance.getContext().get("exps").get(0);

            String fixCode = content;
            String rawInfix = JavaCodeUtils.getRawSignature(javaClass, infix);
            StringBuilder fixInfix = new StringBuilder(rawInfix);
            // Operands are replaced from last to first, in the order infixOperands gave them,
            // because each offset is measured from the start of the original expression text.
            // Editing a later operand first leaves earlier offsets valid. For a + b starting at
            // 100 with b at 104, b's span 4..5 becomes (double) b.
            for (int i = exps.size() - 1; i >= 0; i--) {
                Expression exp = exps.get(i);
                String left = "(" +
                        type +
                        ") ";
                String right = exp instanceof InfixExpression ?
                        "(" + exp + ")" :
                        exp.toString();
                String fix = left + right;
                int start = exp.getStartPosition() - infix.getStartPosition();
                fixInfix.replace(start, start + exp.getLength(), fix);
            }
            // The rewritten expression replaces every copy of its raw text in the lines.
            fixCode = fixCode.replace(rawInfix, fixInfix);
            JavaCodeUtils.updateLines(defectInstance, lineNum, content, fixCode);
            defectInstance.setFixDesc("Add typecast");
        } else {
            return;
        }
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the FixerInfo once and caches it in the inherited field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.COMPUTE_CAST;
            fixerInfo.description = DefectFixerType4Java.COMPUTE_CAST.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
