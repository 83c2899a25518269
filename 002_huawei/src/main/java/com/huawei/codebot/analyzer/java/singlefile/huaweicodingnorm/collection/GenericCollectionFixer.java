/*
 * Reports array declarations whose element type is Object or generic, or whose declared element
 * type differs from the type of the array created in the initializer. A VariableVisitor collects
 * variable beans from the compilation unit. Each declared array bean is tested, and each hit is
 * saved as a defect with no fix code at the bean's line and column. The fixer's collected defects
 * for the file are then returned.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.collection;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class GenericCollectionFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel)
            throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = fileModel.getCompilationUnit();

        final VariableVisitor visitor = new VariableVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        visitor.getVariableBeans().stream()
                .filter(VariableBean::isDeclaration)
                .filter(VariableBean::isArray).forEach(bean -> {
                    boolean hasDefect = false;
                    // Object or generic element types are flagged anywhere except on parameters,
                    // which are flagged only when JavaCommentUtil.isOverrided returns false for
                    // the parameter's parent node.
                    if (bean.getRawType().equals("Object") || bean.isGeneric()) {
                        if (bean.getPosition() != VariableBean.Position.PARAM) {
                            hasDefect = true;
                        } else if (!JavaCommentUtil.isOverrided(bean.getSource().getParent())) {
                            hasDefect = true;
                        }
                    } else if (bean.getValue() instanceof ArrayCreation) {
                        // Every "[]" is stripped from both sides before comparing, so `Number[] a
                        // = new Integer[3]` compares "Number" with "Integer" and is flagged, while
                        // `int[] a = new int[3]` is not.
                        final ArrayCreation arrayCreation = (ArrayCreation) bean.getValue();

                        // element type differs from the created array type
                        if (!bean.getType().replace("[]", "")
                                .equals(arrayCreation.getType().toString().replace("[]", ""))) {
                            hasDefect = true;
                        }
                    }

                    if (hasDefect) {
                        final int bugLineNum = bean.getLineNum();
                        final int bugColumnNum = bean.getColumnNum();
                        final DefectInstance dummyDefect = createADummyDefectInstance(bugLineNum,
                                bugLineNum, bugColumnNum);
                        saveDefectInstance(dummyDefect);
                    }
                });

        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited fixerInfo field, so later calls
        // return the same instance.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.GENERIC_COLLECTION;
            fixerInfo.description = DefectFixerType4Java.GENERIC_COLLECTION.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
