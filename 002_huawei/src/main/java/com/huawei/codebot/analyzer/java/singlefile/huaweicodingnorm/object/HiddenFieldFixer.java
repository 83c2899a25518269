/*
 * Reports local declarations whose name matches a field visible at that point. A VariableVisitor
 * collects declaration and use beans for the whole compilation unit. Each declaration that is
 * neither a field nor a parameter is compared against every field bean whose scope contains the
 * declaration's source node. A match saves a defect at the bean's recorded line and column, with a
 * message naming the hidden field.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.object;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * 类成员变量命名
 * 声明的变量隐藏了作用域内的类成员变量
 */

public class HiddenFieldFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass jc) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = jc.getCompilationUnit();
        VariableVisitor visitor = new VariableVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        // The visitor must finish before filtering, because the field beans used for the
        // comparison come from the same list.
        visitor.getVariableBeans().stream()
                .filter(VariableBean::isDeclaration)
                .filter(bean -> bean.getPosition() != VariableBean.Position.FIELD)
                .filter(bean -> bean.getPosition() != VariableBean.Position.PARAM)
                .forEach(bean -> {
                    ASTNode sourceParent = bean.getSource().getParent();
                    if (bean.getPosition() == VariableBean.Position.PARAM) {
                        if (sourceParent instanceof MethodDeclaration) {
                            MethodDeclaration method = ((MethodDeclaration) sourceParent);
                            if (method.isConstructor()) {
                                return;
                            }
                            if (JavaCommentUtil.isGetterSetter(method) || JavaCommentUtil.isLikeGetterSetter(method)) {
                                if (method.getName().getIdentifier().matches("set[0-9A-Z][\\w]*")) {
                                    return;
                                }
                            }
                        }
                    }
                    String identifier = bean.getSimpleName().getIdentifier();
                    // The whole bean list is scanned again for each declaration, so the cost grows
                    // with the square of the number of beans.
                    boolean isHidden = visitor.getVariableBeans().stream()
                            .filter(bean1 -> bean1.getPosition() == VariableBean.Position.FIELD)
                            .filter(bean1 -> JavaCodeUtils.isInScope(bean.getSource(), bean1.getScope()))
                            .anyMatch(bean1 -> bean1.getSimpleName().getIdentifier().equals(identifier));
                    if (isHidden) {
                        // Line and column come from the bean as VariableVisitor recorded them,
                        // with no adjustment here.
                        int bugLineNum = bean.getLineNum();
                        int bugColumnNum = bean.getColumnNum();
                        DefectInstance di = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                        // For example, a local named count that hides a field count gets the
                        // message Do not hide field 'count'.
                        di.setMessage("Do not hide field " + "'" + identifier + "'");
                        saveDefectInstance(di);
                    }
                });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.HIDDEN_FIELD;
            fixerInfo.description = DefectFixerType4Java.HIDDEN_FIELD.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
