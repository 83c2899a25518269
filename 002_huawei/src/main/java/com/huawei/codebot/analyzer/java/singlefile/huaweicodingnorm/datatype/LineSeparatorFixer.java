/*
 * Flags string literals holding carriage returns or line feeds that are printed through System.out
 * or written through a known Writer variable. It rewrites them to build the break with
 * System.lineSeparator(). Detection first runs LineSeparatorVisitor to gather method calls,
 * variable declarations and every string literal. Each call then feeds two sets: candidate
 * literals that are print or write arguments, and literals that reach a regex API. Only a literal
 * in the first set and absent from the second is reported, with its escaped source text saved for
 * generateFixCode.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.ASTUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects string literals containing \r or \n that are passed to System.out.print/println or to the write method
 * of a writer object, and replaces the line breaks with System.lineSeparator().
 * String literals used as regular expressions are skipped.
 */
public class LineSeparatorFixer extends JavaGenericDefectFixer {
    private static final Logger LOGGER = LoggerFactory.getLogger(LineSeparatorFixer.class);
    /**
     * Pattern methods whose first argument is a regex. isPatternRegex also requires the receiver
     * to be written as Pattern.
     */
    private static final List<String> PATTERN_METHODS = Arrays.asList("matches", "compile");
    /**
     * String instance methods whose first argument is a regex.
     */
    private static final List<String> STRING_METHODS = Arrays.asList("matches", "split", "replaceFirst", "replaceAll");
    /**
     * Writer types whose write calls are checked. The declared type name is compared exactly as
     * written, so a variable declared as Writer or with a package prefix does not match.
     */
    private static final List<String> WRITE_CLASS = Arrays.asList("BufferedWriter", "CharArrayWriter", "FilterWriter",
            "FileWriter", "OutputStreamWriter", "PipedWriter", "PrintWriter", "StringWriter");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        LineSeparatorVisitor lineSeparatorVisitor = new LineSeparatorVisitor(compilationUnit);
        compilationUnit.accept(lineSeparatorVisitor);
        List<VariableBean> variableBeans = lineSeparatorVisitor.getVariableBeans();
        Set<StringLiteral> regexStrings = new HashSet<>();
        Set<StringLiteral> specialString = new HashSet<>();
        lineSeparatorVisitor.getMethodInvocations().forEach(methodInvocation -> {
            getSpecialString(specialString, methodInvocation, lineSeparatorVisitor);
            Expression expression = methodInvocation.getExpression();
            SimpleName methodName = methodInvocation.getName();
            // The regex check runs on every call, whether or not it is a print or write. Literals
            // found this way override candidacy in the loop below.
            if (isPatternRegex(expression, methodName) || isStringRegex(expression, methodName, variableBeans)) {
                // For every method in both lists the first argument is the pattern, e.g. the "\n"
                // in s.split("\n").
                ASTNode argument = (ASTNode) methodInvocation.arguments().get(0);
                getRegexStrings(regexStrings, argument, variableBeans);
            }
        });
        lineSeparatorVisitor.getStringLiterals().forEach(stringLiteral -> {
            // Regex exclusion wins, so a literal that is both printed and used as a pattern is
            // left alone.
            if (regexStrings.contains(stringLiteral)) {
                return;
            }
            if (!specialString.contains(stringLiteral)) {
                return;
            }
            try {
                // The decoded value is tested. So source text \n counts, while \\n, an escaped
                // backslash followed by n, does not.
                String value = ASTUtils.getStringLiteralValue(stringLiteral);
                if (value.contains("\r") || value.contains("\n")) {
                    int bugLineNum = compilationUnit.getLineNumber(stringLiteral.getStartPosition());
                    int bugColumnNum = compilationUnit.getColumnNumber(stringLiteral.getStartPosition()) + 1;
                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                    // The escaped value is the literal exactly as in the source, quotes included.
                    // generateFixCode later splits it and searches for it in the line.
                    instance.getContext().add("stringLiteral", stringLiteral.getEscapedValue());
                    saveDefectInstance(instance);
                }
            } catch (Exception e) {
                // A literal whose value cannot be decoded is logged and skipped; the remaining
                // literals are still checked.
                LOGGER.error("getLiteralValue error", e);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void getSpecialString(Set<StringLiteral> specialString, MethodInvocation methodInvocation,
                                  LineSeparatorVisitor lineSeparatorVisitor) {
        Expression expression = methodInvocation.getExpression();
        // Calls without a receiver, such as a bare print(x), cannot match either rule.
        if (expression == null) {
            return;
        }
        /* This rule collects the string literals that may hold a line separator
          1.The syntax is System.out.print/System.out.println(param) and the param is a StringLiteral
          2.The syntax is xxx.write(param) and the param is a StringLiteral and the type of xxx is in WRITE_CLASS
         */
        if (expression.toString().equals("System.out")
                && methodInvocation.getName().getIdentifier().contains("print")
                && methodInvocation.arguments().size() == 1) {
            // Exactly one argument is required, so a printf with a format plus values is skipped.
            // print, println and a single-argument printf all pass the name test.
            if (methodInvocation.arguments().get(0) instanceof StringLiteral) {
                StringLiteral literal = (StringLiteral) methodInvocation.arguments().get(0);
                specialString.add(literal);
            } else if (methodInvocation.arguments().get(0) instanceof InfixExpression) {
                // For a concatenation such as System.out.println("a\n" + x + "b"), the literals
                // that are direct operands are collected.
                getSpecialStringFromInfixExpression(specialString, methodInvocation);
            }
        } else if (methodInvocation.getName().getIdentifier().equals("write")
                && methodInvocation.arguments().size() == 1
                && methodInvocation.getExpression() instanceof SimpleName) {
            // The receiver must be a plain variable name, so a field access like this.out or a
            // chained call is never checked.
            SimpleName node = (SimpleName) methodInvocation.getExpression();
            if (methodInvocation.arguments().get(0) instanceof StringLiteral
                    && checkSimpleName(node, lineSeparatorVisitor.getVariableBeans())) {
                StringLiteral literal = (StringLiteral) methodInvocation.arguments().get(0);
                specialString.add(literal);
            } else if (methodInvocation.arguments().get(0) instanceof InfixExpression
                    && checkSimpleName(node, lineSeparatorVisitor.getVariableBeans())) {
                getSpecialStringFromInfixExpression(specialString, methodInvocation);
            }
        }
    }

    private static void getSpecialStringFromInfixExpression(Set<StringLiteral> specialString,
                                                            MethodInvocation methodInvocation) {
        InfixExpression infixExpression = (InfixExpression) methodInvocation.arguments().get(0);
        // Only direct operands of this one concatenation are examined, including extendedOperands
        // beyond the first two. Literals inside parentheses or nested calls are not collected.
        if (infixExpression.getLeftOperand() instanceof StringLiteral) {
            StringLiteral literal = (StringLiteral) infixExpression.getLeftOperand();
            specialString.add(literal);
        }
        if (infixExpression.getRightOperand() instanceof StringLiteral) {
            StringLiteral literal = (StringLiteral) infixExpression.getRightOperand();
            specialString.add(literal);
        }
        for (Object operand : infixExpression.extendedOperands()) {
            if (operand instanceof StringLiteral) {
                specialString.add((StringLiteral) operand);
            }
        }
    }

    private boolean checkSimpleName(SimpleName identifier, List<VariableBean> variableBeans) {
        for (VariableBean variableBean : variableBeans) {
            // Beans are matched by name, and the use must then fall strictly inside that bean's
            // scope range. This stops a same-named variable from another method from counting; any
            // one matching bean is enough.
            if (variableBean.getSimpleName().getIdentifier().equals(identifier.getIdentifier())) {
                int scopeStart = variableBean.getScope().getStartPosition();
                int scopeEnd = variableBean.getScope().getStartPosition() + variableBean.getScope().getLength();
                if (identifier.getStartPosition() > scopeStart
                        && identifier.getStartPosition() < scopeEnd
                        && WRITE_CLASS.contains(variableBean.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        String stringLiteral = (String) defectInstance.getContext().get("stringLiteral").get(0);
        // Splits the quoted source text on the escape sequences \r\n, \n\r, \r and \n written as
        // backslash pairs. The two-pair forms are tried first, so each counts as one break. The
        // first piece keeps the opening quote and the last piece keeps the closing quote.
        String[] substrs = stringLiteral.split("\\\\r\\\\n|\\\\n\\\\r|\\\\r|\\\\n");
        StringBuilder fixedCode = new StringBuilder();
        // A length of one means the piece is only the quote, i.e. the literal starts with a break.
        // For "a\nb" the pieces are "a and b", giving "a" + System.lineSeparator() + "b".
        if (substrs[0].length() > 1) {
            fixedCode.append(substrs[0]).append("\" + ");
        }
        fixedCode.append("System.lineSeparator()");
        // Middle pieces hold no quotes, so each is wrapped in quotes and followed by another
        // separator. Empty pieces from back-to-back breaks add only the separator. For "a\nb\nc"
        // the middle piece b yields + "b" + System.lineSeparator().
        for (int i = 1; i < substrs.length - 1; i++) {
            if (!substrs[i].isEmpty()) {
                fixedCode.append(" + \"").append(substrs[i]).append("\"");
            }
            fixedCode.append(" + ").append("System" +
                    ".lineSeparator()");
        }
        // The last piece already ends with the closing quote, so only the opening one is added.
        // For "a\n" that piece is just the quote and is dropped, leaving "a" +
        // System.lineSeparator().
        if (substrs[substrs.length - 1].length() > 1) {
            fixedCode.append(" + \"").append(substrs[substrs.length - 1]);
        }
        int lineNumber = defectInstance.getMainBuggyLineNumber();
        String buggyLine = this.getCurrentFileLines().get(lineNumber - 1);
        // Only the reported line is edited, and every copy of the same literal text on that line
        // is replaced.
        String fixLine = buggyLine.replace(stringLiteral, fixedCode.toString());
        JavaCodeUtils.updateLine(defectInstance, lineNumber, fixLine);
        defectInstance.setFixDesc("Replace with LineSeparator");
    }

    private boolean isPatternRegex(Expression expression, SimpleName methodName) {
        // Matches calls such as Pattern.compile(p) or Pattern.matches(p, s), where the receiver is
        // the bare name Pattern.
        if (!PATTERN_METHODS.contains(methodName.getIdentifier())) {
            return false;
        }
        return expression instanceof SimpleName && expression.toString().equals("Pattern");
    }

    private boolean isStringRegex(Expression expression, SimpleName methodName, List<VariableBean> variableBeans) {
        if (!STRING_METHODS.contains(methodName.getIdentifier())) {
            return false;
        }
        if (expression instanceof SimpleName) {
            // A variable qualifies when the raw type recorded for it in the variable list is
            // String.
            return JavaCodeUtils.getVarRawType(variableBeans, (SimpleName) expression).equals("String");
        } else if (expression instanceof ClassInstanceCreation) {
            ClassInstanceCreation creation = (ClassInstanceCreation) expression;
            return creation.getType().toString().equals("String");
        } else if (expression != null && expression.toString().endsWith(".toString()")) {
            return true;
        } else {
            // A literal receiver, e.g. "a,b".split(","), also qualifies. A null receiver ends here
            // as false.
            return expression instanceof StringLiteral;
        }
    }

    private void getRegexStrings(Set<StringLiteral> regexStrings, ASTNode argument, List<VariableBean> variableBeans) {
        // Walks the whole argument subtree, so literals inside a concatenation or a nested call
        // are excluded as well.
        argument.accept(new ASTVisitor() {
            @Override
            public boolean visit(StringLiteral node) {
                regexStrings.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(SimpleName node) {
                // A name in the argument excludes the literal values assigned to same-named
                // variables whose scope contains this use. For example, String sep = "\n";
                // s.split(sep) keeps "\n" from being reported.
                Set<StringLiteral> stringLiterals = variableBeans.stream()
                        .filter(VariableBean::isAssignValue)
                        .filter(bean -> bean.getValue() instanceof StringLiteral)
                        .filter(bean -> bean.getSimpleName().getIdentifier().equals(node.getIdentifier()))
                        .filter(variableBean -> JavaCodeUtils.isInScope(node, variableBean.getScope()))
                        .map(variableBean -> (StringLiteral) variableBean.getValue()).collect(Collectors.toSet());
                regexStrings.addAll(stringLiterals);
                return super.visit(node);
            }
        });
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.LINE_SEPARATOR;
            fixerInfo.description = DefectFixerType4Java.LINE_SEPARATOR.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
