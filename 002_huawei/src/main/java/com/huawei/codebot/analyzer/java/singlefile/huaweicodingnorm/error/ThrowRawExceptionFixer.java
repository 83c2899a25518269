/*
 * Reports `throw` statements whose thrown type is one of four generic types listed in THROWS. A
 * single traversal by ThrowRawExceptionVisitor collects every throw statement and the file's
 * variable declarations. Each collected throw is then checked in turn. For `throw new X(...)` the
 * type text comes from the creation expression, and for `throw name` it comes from looking up the
 * variable's declared type. Matches are saved as defects with a message and returned as the file's
 * defect list.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.ThrowStatement;

public class ThrowRawExceptionFixer extends JavaGenericDefectFixer {
    /**
     * Matched by exact text, so only the simple names count; `throw new java.lang.Exception()`
     * yields the type text `java.lang.Exception` and is not reported.
     */
    private static final List<String> THROWS = Arrays.asList("Exception", "RuntimeException",
            "Throwable", "Error");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        ThrowRawExceptionVisitor throwRawExceptionVisitor = new ThrowRawExceptionVisitor(compilationUnit);
        compilationUnit.accept(throwRawExceptionVisitor);

        List<VariableBean> variableBeans = throwRawExceptionVisitor.getVariableBeans();
        // Checking starts only after the whole traversal, so variable beans for declarations
        // anywhere in the file are already collected when each throw is looked up.
        throwRawExceptionVisitor.getThrowStatements().forEach(throwStatement -> checkThrow(compilationUnit, throwStatement, variableBeans));

        return getCurrentFileDefectInstances();
    }

    private void checkThrow(CompilationUnit compilationUnit, ThrowStatement node, List<VariableBean> variableBeans) {
        Expression expression = node.getExpression();
        // Any other expression form, such as a method call, cast or field access, leaves this
        // empty string, which is not in THROWS, so nothing is reported.
        String type = "";
        if (expression instanceof ClassInstanceCreation) {
            ClassInstanceCreation instanceCreation = (ClassInstanceCreation) expression;
            type = instanceCreation.getType().toString();
        } else if (expression instanceof SimpleName) {
            SimpleName simpleName = (SimpleName) expression;
            type = JavaCodeUtils.getVarType(variableBeans, simpleName);
        }

        if (THROWS.contains(type)) {
            int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            // JDT columns are zero-based, so 1 is added to report a one-based column; JDT line
            // numbers are already one-based.
            int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;

            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.setMessage("Avoid throw raw exception like '" + type + "'");
            saveDefectInstance(instance);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The FixerInfo is built on the first call and cached in the inherited field for later
        // calls.
        if (this.fixerInfo == null) {
            FixerInfo fixer = new FixerInfo();
            fixer.type = DefectFixerType4Java.THROW_RAW_EXCEPTION;
            fixer.description = DefectFixerType4Java.THROW_RAW_EXCEPTION.getDescription();
            this.fixerInfo = fixer;
        }
        return this.fixerInfo;
    }
}
