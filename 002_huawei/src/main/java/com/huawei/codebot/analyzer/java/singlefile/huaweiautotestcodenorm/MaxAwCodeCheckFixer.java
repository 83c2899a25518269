/*
 * Flags methods whose body has more counted code lines than a configured limit, in files the
 * helper does not classify as test cases by the configured base class names. For such files every
 * method declaration is visited, including those in nested and anonymous classes, because the
 * visitor keeps descending. checkLength counts code lines between the body's first and last line
 * and saves a defect at the method name when the count is above the limit. Files classified as
 * test cases produce no defects here.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm.utils.AutoTestCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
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
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * Reports AW methods (outside test case scripts) whose code length exceeds the configured limit.
 */
public class MaxAwCodeCheckFixer extends JavaGenericDefectFixer {
    /**
     * Comes from the "maxAWMethodLength" option, default 50. The comparison is strictly greater,
     * so 50 lines pass and 51 are flagged.
     */
    private final int MAX_LENGTH =
        RuleOptions.getLocalOptionAsInteger("MaxAWCodeCheck", "maxAWMethodLength", 50);
    /**
     * Base class names separated by commas. They are split on commas only, and each piece is used
     * exactly as written.
     */
    private final String BASE_SCRIPT_STRING = RuleOptions.getLocalOption("MaxAWCodeCheck", "BaseClass",
        "BaseTestCaseScript,AbstractTestCaseScript,BaseTestPlaywrightScript");
    private final List<String> BASE_CLASS = Arrays.asList(BASE_SCRIPT_STRING.split(","));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        if (!AutoTestCodeUtils.isTestCase(compilationUnit, BASE_CLASS)) {
            compilationUnit.accept(new ASTVisitor() {
                @Override
                public boolean visit(MethodDeclaration node) {
                    checkLength(compilationUnit, node);
                    return super.visit(node);
                }
            });
        }
        return getCurrentFileDefectInstances();
    }

    /**
     * 方法长度校验
     *
     * @param compilationUnit 代码所有的内容
     * @param node 方法声明
     */
    private void checkLength(CompilationUnit compilationUnit, MethodDeclaration node) {
        Block block = node.getBody();
        // Abstract and interface methods have no body and are skipped.
        if (block == null) {
            return;
        }
        int from = compilationUnit.getLineNumber(block.getStartPosition());
        // The end offset of the body gives the last line of the range handed to the line counter,
        // together with the body's first line.
        int to = compilationUnit.getLineNumber(block.getStartPosition() + block.getLength());
        int count = JavaCommentUtil.countCodeLines(compilationUnit, getCurrentFileLines(), from, to);
        if (count > MAX_LENGTH) {
            int bugLineNum = compilationUnit.getLineNumber(node.getName().getStartPosition());
            // JDT columns are zero-based; adding 1 makes the reported column one-based, anchored
            // at the method name.
            int bugColumnNum = compilationUnit.getColumnNumber(node.getName().getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.setMessage("The length of this AW method should not exceed " + MAX_LENGTH);
            saveDefectInstance(instance);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.MAX_AW_CODE_CHECK;
            fixerInfo.description = DefectFixerType4Java.MAX_AW_CODE_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
