/*
 * Reports each method declaration with more parameters than the `maxParameterNum` option of
 * `MethodParameter` allows, default 5. A single anonymous visitor checks every declaration, nested
 * classes included, and adds to the fixer's per-file list.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.method;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class MethodParameterFixer extends JavaGenericDefectFixer {
    /**
     * With the default, six parameters are reported and five are allowed.
     */
    private final int MAX_PARAMETER_NUM = RuleOptions.getLocalOptionAsInteger("MethodParameter", "maxParameterNum", 5);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration node) {
                // Methods that `isOverrided` accepts are skipped whatever their parameter count.
                if(!JavaCommentUtil.isOverrided(node) && node.parameters().size() > MAX_PARAMETER_NUM) {
                    // The defect is placed at the method name, with the zero-based JDT column
                    // shifted to one-based.
                    int bugLineNum = compilationUnit.getLineNumber(node.getName().getStartPosition());
                    int bugColumnNum = compilationUnit.getColumnNumber(node.getName().getStartPosition()) + 1;
                    DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                    defectInstance.setMessage("There must not be more than " + MAX_PARAMETER_NUM + " parameters in methods");
                    saveDefectInstance(defectInstance);
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo i = new FixerInfo();
            i.type = DefectFixerType4Java.METHOD_PARAMETER;
            i.description = DefectFixerType4Java.METHOD_PARAMETER.getDescription();
            fixerInfo = i;
        }
        return fixerInfo;
    }
}
