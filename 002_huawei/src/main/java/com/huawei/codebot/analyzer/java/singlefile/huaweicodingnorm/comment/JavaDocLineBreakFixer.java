/*
 * Enforces exactly one line between the end of a Javadoc's description and its first tag, for each
 * documented node the visitor collects. Javadocs without a description or without tags are left
 * alone. When the first tag directly follows the description, a separator line is inserted before
 * it; when the gap is wider, lines are deleted to shrink it.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.JavadocVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;

public class JavaDocLineBreakFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        var compilationUnit = javaClass.getCompilationUnit();
        JavadocVisitor visitor = new JavadocVisitor(javaClass);
        compilationUnit.accept(visitor);
        visitor.getJavaDocMap().forEach((node, javaDocOptional) -> {
            javaDocOptional.ifPresent(javaDoc -> {
                if (javaDoc.getDescription() == null) {
                    return;
                }
                if (javaDoc.getTags().isEmpty()) {
                    return;
                }
                int from = javaDoc.getDescription().getTo();
                int to = javaDoc.getTags().get(0).getFrom();
                // A difference of 2 means one line lies between them, which is accepted as is.
                if (to - from == 2) {
                    return;
                }
                DefectInstance instance = createADummyDefectInstance(to, to);
                if (to - from == 1) {
                    String fromLine = getCurrentFileLines().get(from - 1);
                    // The new separator is the description line's indent plus "*"; it is prepended
                    // to the tag line, so the tag moves down one line.
                    String newLine = StringUtil.getIndent(fromLine) + "*";
                    String buggyLine = getCurrentFileLines().get(to - 1);
                    JavaCodeUtils.updateLine(instance, to, (newLine + getLineBreak() + buggyLine));
                    instance.setFixDesc("Insert empty line before line " + to);
                } else {
                    JavaCodeUtils.deleteLines(instance, from + 1, to - 2);
                    instance.setFixDesc("Remove redundant empty lines");
                }
                saveDefectInstance(instance);
            });
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field, so later calls return the
        // same instance.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.JAVA_DOC_LINE_BREAK;
            fixerInfo.description = DefectFixerType4Java.JAVA_DOC_LINE_BREAK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
