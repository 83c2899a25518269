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

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class AutoScriptExtendFunctionCheckFixer extends JavaGenericDefectFixer {
    private final String BASE_SCRIPT_STRING = RuleOptions
            .getLocalOption("AutoScriptExtendFunctionCheck", "BaseClass",
                    "BaseTestCaseScript,"
                            + "AbstractTestCaseScript,"
                            + "BaseTestPlaywrightScript");
    /**
     * Split on commas only, with no trimming, so a configured value such as 'A, B' yields ' B'
     * with a leading space.
     */
    private final List<String> BASE_CLASS = Arrays.asList(BASE_SCRIPT_STRING.split(","));
    private final String CASE_METHOD_STR = RuleOptions.getLocalOption("AutoScriptExtendFunctionCheck", "CaseMethods",
            "setUp,run,end,onTestFailure");
    private final List<String> CASE_METHOD = Arrays.asList(CASE_METHOD_STR.split(","));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        if (!AutoTestCodeUtils.isTestCase(compilationUnit, BASE_CLASS)) {
            return getCurrentFileDefectInstances();
        }

        List<String> methodList = new ArrayList<>();
        // Declarations anywhere in the unit count, including those in nested or anonymous classes.
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration node) {
                String name = node.getName().getIdentifier();
                if (CASE_METHOD.contains(name)) {
                    methodList.add(name);
                }
                return super.visit(node);
            }
        });
        for (String methodName : CASE_METHOD) {
            if (!methodList.contains(methodName)) {
                DefectInstance instance = createADummyDefectInstance(1, 1);
                instance.setMessage("TestCase lack of " + methodName + " method");
                saveDefectInstance(instance);
            }
        }
        return getCurrentFileDefectInstances();
    }

    /**
     * Built lazily once, then reused.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.AUTO_SCRIPT_EXTEND_FUNCTION_CHECK;
            fixerInfo.description = DefectFixerType4Java.AUTO_SCRIPT_EXTEND_FUNCTION_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
