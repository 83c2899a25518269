/*
 * Checks that assertions in a test case's run method carry a message argument.
 * detectDefectsForFileModel returns an empty list unless the helper recognizes the file as a test
 * case of a configured base class. Otherwise checkTestCaseAssert visits each method declaration
 * that has a body and is named by the RunName option, and passes each top-level expression
 * statement to checkAssertStatus. That method asks the helper whether the call's receiver is the
 * assert object; when checkAssertMessage finds no message argument, it saves a defect at the
 * call's line and column.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm.utils.AutoTestCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class AutoScriptOperationAndAssertMarkCheckFixer extends JavaGenericDefectFixer {
    private final String BASE_SCRIPT_STRING = RuleOptions
            .getLocalOption("AutoScriptOperationAndAssertMarkCheck", "BaseClass",
                    "BaseTestCaseScript,AbstractTestCaseScript,BaseTestPlaywrightScript");

    private final List<String> BASE_CLASS = Arrays.asList(BASE_SCRIPT_STRING.split(","));

    private final String BASE_SCRIPT_RUN = RuleOptions
            .getLocalOption("AutoScriptOperationAndAssertMarkCheck", "RunName", "run");
    /**
     * Lowercased with Locale.US where used, so the comparison does not change under locales with
     * special case rules such as Turkish.
     */
    private final String BASE_SCRIPT_ASSERT = RuleOptions
            .getLocalOption("AutoScriptOperationAndAssertMarkCheck", "AssertName", "assert");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        if (AutoTestCodeUtils.isTestCase(compilationUnit, BASE_CLASS)) {
            return checkTestCaseAssert(javaClass);
        }
        // Returns a fresh list rather than the fixer's own list, so nothing is reported for files
        // that are not test cases.
        return new ArrayList<>();
    }

    private void checkAssertStatus(JavaClass javaClass, ExpressionStatement expressionTemp) {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        Expression expression = expressionTemp.getExpression();
        if (expression instanceof MethodInvocation) {
            MethodInvocation methodInvocation = (MethodInvocation) expression;
            // Takes the receiver of the call, e.g. the assert part of assert.assertTrue(x). It is
            // null for an unqualified call and is handed to the helper as is.
            Expression methodExpression = methodInvocation.getExpression();
            if (AutoTestCodeUtils.isAssertStatus(methodExpression, BASE_SCRIPT_ASSERT.toLowerCase(Locale.US))) {
                boolean isAssertMessage = checkAssertMessage(expression);
                if (!isAssertMessage) {
                    int lineNum = compilationUnit.getLineNumber(expression.getStartPosition());
                    // JDT column numbers start at 0, hence the added 1 for a 1-based column.
                    int colNum = compilationUnit.getColumnNumber((expression.getStartPosition())) + 1;
                    DefectInstance instance = createADummyDefectInstance(lineNum, lineNum, colNum);
                    saveDefectInstance(instance);
                }
            }
        }
    }

    /**
     * Counts arguments against the form that takes a message. Two-value checks need 3 arguments
     * and one-value checks need 2, so assertEquals(a, b) fails while assertTrue(x, "msg") passes.
     * Any name not listed passes.
     */
    private boolean checkAssertMessage(Expression expression) {
        String methodName = ((MethodInvocation) expression).getName().toString();
        int parameterNum = ((MethodInvocation) expression).arguments().size();
        switch (methodName) {
            case "assertEquals":
            case "assertNotEquals":
            case "assertEqualsNoOrder":
            case "assertNotSame":
                return parameterNum == 3;
            case "assertTrue":
            case "assertFalse":
            case "assertNotNull":
                return parameterNum == 2;
            default:
                return true;
        }
    }

    private List<DefectInstance> checkTestCaseAssert(JavaClass javaClass) {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration node) {
                // Abstract and interface methods have no body and are passed over.
                Block bodyBlock = node.getBody();
                if (bodyBlock == null) {
                    return super.visit(node);
                }
                List body = bodyBlock.statements();
                String name = node.getName().getIdentifier();
                if (!BASE_SCRIPT_RUN.equals(name)) {
                    return super.visit(node);
                }
                // Only direct statements of the body are examined, so an assertion inside an if,
                // loop or try block is not reached.
                for (Object expressionStatement : body) {
                    if (expressionStatement instanceof ExpressionStatement) {
                        checkAssertStatus(javaClass, (ExpressionStatement) expressionStatement);
                    }
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created on the first call and kept in the inherited field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.AUTO_SCRIPT_OPERATION_AND_ASSERT_MARK_CHECK;
            fixerInfo.description = DefectFixerType4Java.AUTO_SCRIPT_OPERATION_AND_ASSERT_MARK_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
