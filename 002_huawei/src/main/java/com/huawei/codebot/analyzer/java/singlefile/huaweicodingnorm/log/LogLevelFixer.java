/*
 * Reports low-level log calls on logger fields that build their message by string concatenation
 * without an enabled-level guard. InvocationVisitor collects variable uses, and checkLogger keeps
 * only those used as a call receiver whose declaration is a field of a recognized logger type. The
 * method name must be in LEVELS, the call must have arguments, and it must not sit in the then
 * branch of an if whose condition already tests the level. The first argument must be a
 * concatenation with a non-literal operand. Each defect carries the call and class in its context,
 * and generateFixCode reads them back to wrap the call's lines in an if guard.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.log;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;

public class LogLevelFixer extends JavaGenericDefectFixer {
    /**
     * Method names are compared exactly and case-sensitively, so logger.Info(...) or
     * logger.warn(...) is never reported.
     */
    private static final List<String> LEVELS = Arrays.asList("trace", "verbose", "debug", "info");
    private static final List<String> LOGS = Arrays.asList("org.apache.commons.logging.Log",
        "org.slf4j.Logger", "org.apache.logging.log4j.Logger");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        visitor.getVariableBeans().forEach(bean -> checkLogger(javaClass, bean));
        return getCurrentFileDefectInstances();
    }

    private void checkLogger(JavaClass javaClass, VariableBean bean) {
        // Only uses of a variable as the receiver of a call count; arguments and assignments are
        // ignored.
        if (bean.getPosition() != VariableBean.Position.CALLER) {
            return;
        }
        VariableBean declaration = bean.getDeclaration();
        if (declaration == null) {
            return;
        }
        if (declaration.getPosition() != VariableBean.Position.FIELD) {
            return;
        }

        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // The FIELD position check above is what makes these casts hold: the declaration's source
        // is a field declaration and the use's source is the invocation.
        FieldDeclaration fieldDeclaration = (FieldDeclaration) declaration.getSource();
        if (!isStandardLogger(fieldDeclaration, compilationUnit.imports())) {
            return;
        }

        MethodInvocation invocation = (MethodInvocation) bean.getSource();
        String methodName = invocation.getName().getIdentifier();
        if (LEVELS.stream().noneMatch(methodName::equals)) {
            return;
        }

        List<ASTNode> arguments = invocation.arguments();

        if (CollectionUtils.isEmpty(arguments)) {
            return;
        }
        Optional<IfStatement> optional = JavaCodeUtils.findParentByType(invocation, IfStatement.class);

        // Only the nearest enclosing if is examined, and only when the call lies in its then
        // branch; a call in the else branch is still checked.
        if (optional.isPresent() && JavaCodeUtils.isInScope(invocation, optional.get().getThenStatement())) {
            Expression exp = optional.get().getExpression();

            // For logger.debug(...) this builds "logger.isdebugEnabled()". Comparing both sides
            // lowercased lets "logger.isDebugEnabled()" anywhere in the condition match. The
            // "Enable()" spelling is accepted too.
            String str = bean.getSimpleName().getIdentifier() + ".is" + methodName + "Enabled()";
            String enable = bean.getSimpleName().getIdentifier() + ".is" + methodName + "Enable()";

            if (exp.toString().toLowerCase(Locale.US).contains(str.toLowerCase(Locale.US)) || exp.toString()
                .toLowerCase(Locale.US).contains(enable.toLowerCase(Locale.US))) {
                return;
            }
        }

        ASTNode firstArg = arguments.get(0);
        // A placeholder call such as logger.debug("x={}", x) has a plain literal first argument
        // and is not reported. logger.debug("x=" + x) has a SimpleName operand and is reported,
        // while "a" + "b" is not.
        if (firstArg instanceof InfixExpression) {
            InfixExpression infixExpression = (InfixExpression) firstArg;

            if (JavaCodeUtils.infixOperands(infixExpression).stream()
                .anyMatch(operand -> !(operand instanceof StringLiteral))) {
                int bugLineNum = compilationUnit.getLineNumber(invocation.getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(invocation.getStartPosition()) + 1;

                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                instance.setMessage("It should use 'isEnabled' judgement or placeholder '{}' to log message with parameters");
                instance.getContext().add("node", invocation);
                instance.getContext().add("javaClass", javaClass);
                saveDefectInstance(instance);
            }
        }
    }

    private boolean isStandardLogger(FieldDeclaration fieldDeclaration, List<ImportDeclaration> imports) {
        Type type = fieldDeclaration.getType();
        // A written-out qualified type must equal one of LOGS exactly. A simple name such as
        // Logger is accepted when any import ends in ".Logger", whether or not that import is in
        // LOGS; on-demand imports like org.slf4j.* never match.
        if (type instanceof SimpleType && ((SimpleType) type).getName().isQualifiedName()) {
            return LOGS.contains(type.toString());
        }
        String typeStr = type.toString();
        return imports.stream().anyMatch(importDeclaration -> {
            String fullyQualifiedName = importDeclaration.getName().getFullyQualifiedName();
            return fullyQualifiedName.endsWith("." + typeStr);
        });
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // Relies on the "node" and "javaClass" context entries stored by checkLogger; a defect
        // without them cannot be fixed here.
        MethodInvocation methodInvocation = (MethodInvocation) defectInstance.getContext().get("node").get(0);
        JavaClass javaClass = (JavaClass) defectInstance.getContext().get("javaClass").get(0);

        int lineNumber = defectInstance.getMainBuggyLineNumber();
        // Defect lines are 1-based while the file-line list is 0-based; the guard reuses that
        // line's indentation.
        String indent = StringUtil.getIndent(getCurrentFileLines().get(lineNumber - 1));
        String methodName = methodInvocation.getName().getIdentifier();
        String varName = methodInvocation.getExpression().toString();

        // Capitalizes the level, so logger.debug(...) yields the condition
        // logger.isDebugEnabled().
        String condExpr = varName + ".is" + methodName.substring(0, 1).toUpperCase(Locale.ROOT) + methodName.substring(1)
            + "Enabled()";
        String buggyCode = JavaCodeUtils.linesContent(javaClass, methodInvocation);
        // For an indent of four spaces the result is "    if(logger.isDebugEnabled()) {", then the
        // original call lines indented four more spaces, then "    }".
        String fixCode = indent + "if(" + condExpr + ") {" + getLineBreak() + JavaCodeUtils
            .insertIndent(buggyCode, "    ") + getLineBreak() + indent + "}";

        JavaCodeUtils.updateLines(defectInstance, lineNumber, buggyCode, fixCode);
        defectInstance.setFixDesc("Add '" + condExpr + "'");
    }

    @Override
    public FixerInfo getFixerInfo() {
        if(fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.LOG_LEVEL;
            fixerInfo.description = DefectFixerType4Java.LOG_LEVEL.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
