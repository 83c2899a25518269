/*
 * Flags method declarations whose `throws` clause lists more exception types than a configurable
 * limit. An anonymous visitor calls checkThrows for every MethodDeclaration in the unit, including
 * methods of nested and anonymous classes, since traversal continues into children. Methods that
 * JavaCommentUtil.isOverrided reports as overriding are skipped. Each defect is placed at the
 * method name and carries a message quoting the limit.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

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

public class ThrowsCountFixer extends JavaGenericDefectFixer {
    /**
     * Read once per fixer instance from the local rule options, defaulting to 5; with the limit 5,
     * a method throwing six types is reported and one throwing five is not.
     */
    private final int MAX_THROW_NUM = RuleOptions.getLocalOptionAsInteger("ThrowsCount", "maxThrowNum", 5);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        compilationUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(MethodDeclaration node) {
                checkThrows(compilationUnit, node);
                return super.visit(node);
            }
        });

        return getCurrentFileDefectInstances();
    }

    private void checkThrows(CompilationUnit compilationUnit, MethodDeclaration node) {
        // Methods that isOverrided reports are skipped, so their throws clauses are never counted.
        if (JavaCommentUtil.isOverrided(node)) {
            return;
        }

        if (node.thrownExceptionTypes().size() > MAX_THROW_NUM) {
            // The method name's position is used because a MethodDeclaration's own start position
            // includes any leading Javadoc and annotations, which would put the report above the
            // signature.
            int bugLineNum = compilationUnit.getLineNumber(node.getName().getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(node.getName().getStartPosition()) + 1;

            DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            defectInstance.setMessage("Each method should throw no more than " + MAX_THROW_NUM + " exceptions");
            saveDefectInstance(defectInstance);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixer = new FixerInfo();
            fixer.type = DefectFixerType4Java.THROWS_COUNT;
            fixer.description = DefectFixerType4Java.THROWS_COUNT.getDescription();
            this.fixerInfo = fixer;
        }
        return this.fixerInfo;
    }
}
