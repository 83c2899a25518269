package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm.utils.AutoTestCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * 用例关键步骤对应断言缺少检查器
 *
 */
public class TestCaseAssertCheckFixer extends JavaGenericDefectFixer {
    /**
     * 基类关键字
     */
    private final String BASE_SCRIPT_RUN = RuleOptions.getLocalOption("TestCaseAssertCheck", "RunName", "run");

    /**
     * The receiver name is lowercased before it is compared with this word, so the default
     * "assert" matches a receiver named softAssert or Assert.
     */
    private final String BASE_SCRIPT_ASSERT = RuleOptions.getLocalOption("TestCaseAssertCheck", "AssertName", "assert");

    /**
     * Each comma-separated entry must equal the superclass's source text exactly.
     */
    private final String BASE_SCRIPT_STRING = RuleOptions
            .getLocalOption("TestCaseAssertCheck", "BaseClass", "BaseTestCaseScript,AbstractTestCaseScript,BaseTestPlaywrightScript");

    /**
     * The split does not trim, so spaces around commas become part of an entry.
     */
    private final List<String> BASE_CLASS = Arrays.asList(BASE_SCRIPT_STRING.split(","));

    /**
     * Set by the inner visitor and read after traversal; nothing in this class resets it to false.
     */
    private boolean isAssert = false;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = fileModel.getCompilationUnit();
        // Files whose first type does not extend a listed base class get no new defect.
        if (!AutoTestCodeUtils.isTestCase(compilationUnit, BASE_CLASS)) {
            return getCurrentFileDefectInstances();
        }
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration methodDeclNode) {
                Block bodyBlock = methodDeclNode.getBody();
                // Abstract and interface methods have no body and are skipped.
                if (bodyBlock == null) {
                    return super.visit(methodDeclNode);
                }
                // Only methods named exactly as the run option are searched; every overload with
                // that name is searched.
                if (!BASE_SCRIPT_RUN.equals(methodDeclNode.getName().getIdentifier())) {
                    return super.visit(methodDeclNode);
                }
                // 检查是否存在断言
                methodDeclNode.accept(new ASTVisitor() {
                    @Override
                    public boolean visit(MethodInvocation invocationNode) {
                        // 告警只报告一次，如果已经存在断言则跳过后续判断
                        if (isAssert) {
                            return true;
                        }
                        // This is null for an unqualified call such as check(), and isAssertStatus
                        // then returns false.
                        Expression expression = invocationNode.getExpression();
                        isAssert = AutoTestCodeUtils.isAssertStatus(expression, BASE_SCRIPT_ASSERT);
                        return true;
                    }
                });
                // Both branches let traversal continue into child nodes, because ASTVisitor's
                // default visit returns true.
                if (isAssert) {
                    return true;
                }
                return super.visit(methodDeclNode);
            }
        });
        if (!isAssert) {
            DefectInstance defectInstance = createADummyDefectInstance(1, 1);
            saveDefectInstance(defectInstance);
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first request and then reused.
        if (fixerInfo == null) {
            FixerInfo newInfo = new FixerInfo();
            newInfo.type = DefectFixerType4Java.TEST_CASE_ASSERT_CHECK;
            newInfo.description = DefectFixerType4Java.TEST_CASE_ASSERT_CHECK.getDescription();
            fixerInfo = newInfo;
        }
        return fixerInfo;
    }
}
