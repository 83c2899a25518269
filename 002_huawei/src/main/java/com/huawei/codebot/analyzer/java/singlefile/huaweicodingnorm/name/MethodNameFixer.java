/*
 * Flags declared method names that are not lower camel case, meaning a lowercase ASCII first
 * letter followed by ASCII letters and digits only. One ASTVisitor checks each MethodDeclaration
 * and saves a defect instance on its name. Test methods, overriding methods (as JavaCommentUtil
 * judges them) and constructors are skipped.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.name;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;

public class MethodNameFixer extends JavaGenericDefectFixer {

    /**
     * Underscores and '$' are rejected. For example "get_value" is flagged, while "getValue2"
     * passes.
     */
    private static final Pattern METHOD = Pattern.compile("[a-z][a-zA-Z0-9]*");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration node) {
                SimpleName simpleName = node.getName();
                // Constructors must carry the class name, which usually starts in uppercase, so
                // they are exempt. Overrides are exempt because their names come from the
                // supertype.
                if (!JavaCommentUtil.isTestMethod(node) && !JavaCommentUtil.isOverrided(node) && !node.isConstructor()
                                && !METHOD.matcher(simpleName.getIdentifier()).matches()) {
                    DefectInstance instance = createDefectInstance(compilationUnit, simpleName);
                    instance.setMessage("Should name method '" + simpleName.getIdentifier() + "' with lower camel case");
                    saveDefectInstance(instance);
                }
                // Traversal continues into the body, so methods declared in local or anonymous
                // classes are checked too.
                return super.visit(node);
            }
        });

        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.METHOD_NAME;
            fixerInfo.description = DefectFixerType4Java.METHOD_NAME.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

}
