/*
 * Reports string literals passed to logging calls that contain characters from a fixed set of CJK
 * and punctuation Unicode blocks. InvocationVisitor gathers the file's method invocations and
 * variable uses. A call qualifies when its receiver is a simple name ending in "logger" or "log",
 * ignoring case, and its method name contains one of LOG_METHODS. For each argument,
 * JavaCodeUtils.getStringLiterals is given the variable uses and returns the literals to scan;
 * each literal is reported at most once, at its own position.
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
import com.huawei.codebot.parsing.java.JavaClass;

import java.lang.Character.UnicodeBlock;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.SimpleName;

public class LogWithoutChineseFixer extends JavaGenericDefectFixer {
    /**
     * The General Punctuation and Halfwidth/Fullwidth Forms blocks are included, so characters
     * such as curly quotes or an em dash also trigger a report, not only ideographs.
     */
    private static final List<UnicodeBlock> CHINESE_BLOCKS = Arrays.asList(
        UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS, UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
        UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A, UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B,
        UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION, UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS,
        UnicodeBlock.GENERAL_PUNCTUATION);
    private static final List<String> LOG_METHODS = Arrays.asList("trace", "verbose", "debug", "info", "error", "warn");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        InvocationVisitor methodInvocationVisitor = new InvocationVisitor(compilationUnit);
        compilationUnit.accept(methodInvocationVisitor);

         methodInvocationVisitor.getMethodInvocations().forEach(methodInvocation -> {
            Expression expression = methodInvocation.getExpression();
            // Only bare-name receivers qualify; this.log.info(...) or
            // LoggerFactory.getLogger(...).info(...) is skipped.
            if (!(expression instanceof SimpleName)) {
                return;
            }
            SimpleName caller = (SimpleName) expression;
            String lowerCallerName = caller.getIdentifier().toLowerCase(Locale.US);
            if (!lowerCallerName.endsWith("logger") && !lowerCallerName.endsWith("log")) {
                return;
            }

            String methodName = methodInvocation.getName().getIdentifier();
            // A case-sensitive substring test: debugf matches "debug", but isInfoEnabled does not
            // match "info".
            if (LOG_METHODS.stream().noneMatch(methodName::contains)) {
                return;
            }

            methodInvocation
                .arguments()
                .forEach(argument -> checkChinese(compilationUnit, (ASTNode) argument, methodInvocationVisitor.getVariableBeans()));
        });
        return getCurrentFileDefectInstances();
    }

    private void checkChinese(CompilationUnit compilationUnit, ASTNode argument,
        List<VariableBean> variableBeans) {
        JavaCodeUtils.getStringLiterals(compilationUnit, variableBeans, argument).forEach(stringLiteral -> {
            String literal = JavaCodeUtils.stringLiteralValue(stringLiteral);
            // Iterating code points keeps characters outside the Basic Multilingual Plane, such as
            // those in Extension B, whole rather than as surrogate halves that would fall in no
            // listed block.
            for (int ch : literal.codePoints().toArray()) {
                if (CHINESE_BLOCKS.stream().anyMatch(UnicodeBlock.of(ch)::equals)) {
                    int bugLineNum = compilationUnit.getLineNumber(stringLiteral.getStartPosition());
                    int bugColumnNum = compilationUnit.getColumnNumber(stringLiteral.getStartPosition()) + 1;

                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                    saveDefectInstance(instance);
                    // This return leaves only the lambda for the current literal, so one defect is
                    // saved per literal and the argument's remaining literals are still scanned.
                    return;
                }
            }
        });
    }

    @Override
    public FixerInfo getFixerInfo() {
        if(fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.LOG_WITHOUT_CHINESE;
            fixerInfo.description = DefectFixerType4Java.LOG_WITHOUT_CHINESE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
