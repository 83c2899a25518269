/*
 * Reports each method whose body spans more code lines than the `maxMethodLength` option of
 * `MethodLength` allows, default 50. Every method declaration is checked, including those in
 * nested and anonymous classes. A nested method's lines also fall within its enclosing method's
 * range.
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
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class MethodLengthFixer extends JavaGenericDefectFixer {
    /**
     * Read from `RuleOptions` once per fixer instance.
     */
    private final int MAX_LENGTH = RuleOptions.getLocalOptionAsInteger("MethodLength", "maxMethodLength", 50);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration node) {
                checkLength(compilationUnit, node);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkLength(CompilationUnit compilationUnit, MethodDeclaration node) {
        Block block = node.getBody();
        // Abstract and interface methods have no body to measure.
        if(block == null) {
            return;
        }
        // The range runs from the line of the opening brace to the line of the position just past
        // the closing brace, and `countCodeLines` counts it against the file's text lines.
        int from = compilationUnit.getLineNumber(block.getStartPosition());
        int to = compilationUnit.getLineNumber(block.getStartPosition() + block.getLength());
        int count = JavaCommentUtil.countCodeLines(compilationUnit, getCurrentFileLines(), from, to);
        // With the default of 50, a count of 51 is reported and 50 is not.
        if(count > MAX_LENGTH) {
            // The defect is placed at the method name, with the zero-based JDT column shifted to
            // one-based.
            int bugLineNum = compilationUnit.getLineNumber(node.getName().getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(node.getName().getStartPosition()) + 1;
            DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            defectInstance.setMessage("The length of this method should not exceed " + MAX_LENGTH);
            saveDefectInstance(defectInstance);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo i = new FixerInfo();
            i.type = DefectFixerType4Java.METHOD_LENGTH;
            i.description = DefectFixerType4Java.METHOD_LENGTH.getDescription();
            fixerInfo = i;
        }
        return fixerInfo;
    }
}
