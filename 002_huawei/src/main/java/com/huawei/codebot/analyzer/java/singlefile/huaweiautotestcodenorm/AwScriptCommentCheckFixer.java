/*
 * Checks the Javadoc of methods in files that are not test cases of the configured base classes;
 * test case files return at once with nothing new. A Javadoc visitor maps each method to an
 * optional comment. For each method that has one, the fixer skips @hide and overriding @inheritDoc
 * cases and reports out-of-order tags. buildDefect then checks the comment's length, description,
 * @return and @throws tags, and hands off to checkParams for @param tags. Every defect in a
 * comment is placed on the comment's first line.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.JavaDoc;
import com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm.utils.AutoTestCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.analyzer.java.visitor.JavadocVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.VariableDeclaration;

public class AwScriptCommentCheckFixer extends JavaGenericDefectFixer {

    private final String BASE_SCRIPT_STRING = RuleOptions
            .getLocalOption("AwScriptCommentCheck", "BaseClass",
                    "BaseTestCaseScript,"
                            + "AbstractTestCaseScript,"
                            + "BaseTestPlaywrightScript");
    private final List<String> BASE_CLASS = Arrays.asList(BASE_SCRIPT_STRING.split(","));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // A match ends the check here, so only files the helper does not see as test cases are
        // examined.
        if (AutoTestCodeUtils.isTestCase(compilationUnit, BASE_CLASS)) {
            return getCurrentFileDefectInstances();
        }
        JavadocVisitor visitor = new JavadocVisitor(javaClass);
        compilationUnit.accept(visitor);
        visitor.getMethodJavaDoc().forEach((method, optional) -> optional.ifPresent(javaDoc -> {
            boolean isHide = matchAnnotation(javaDoc, "@hide");
            boolean isInheritDoc = matchAnnotation(javaDoc, "@inheritDoc");
            // && binds tighter than ||, so @hide alone is enough to skip. @inheritDoc skips only
            // on a method the util treats as overriding.
            if (JavaCommentUtil.isOverrided(method) && isInheritDoc || isHide) {
                return;
            }
            int bugLineNum = javaDoc.getFrom();
            if (!javaDoc.isTagOrdered()) {
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
                instance.setMessage("Method javadoc tags should be in sequence of '@param', '@return', '@throws'");
                saveDefectInstance(instance);
            }
            buildDefect(method, javaDoc);
        }));
        return getCurrentFileDefectInstances();
    }

    private boolean matchAnnotation(JavaDoc javaDoc, String annotationStr) {
        // Plain substring test on each raw line, so the text counts anywhere in the comment, e.g.
        // @inheritDoc inside a sentence.
        return javaDoc.getLines().stream().anyMatch(it -> it.contains(annotationStr));
    }

    private void buildDefect(MethodDeclaration node, JavaDoc javaDoc) {
        int bugLineNum = javaDoc.getFrom();
        if (javaDoc.getTo() - bugLineNum <= 1) {
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
            instance.setMessage("Javadoc content should appear in lines between the first line and the last line");
            saveDefectInstance(instance);
            return;
        }
        String fromLine = getCurrentFileLines().get(bugLineNum - 1);
        String indent = StringUtil.getIndent(fromLine);

        if (javaDoc.getDescription() == null) {
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
            instance.setMessage("Missing function description");
            saveDefectInstance(instance);
        }

        // Constructors and void methods need no @return tag. The return type is compared by its
        // printed form.
        if (!node.isConstructor() && !"void".equals(node.getReturnType2().toString()) && !javaDoc.hasTag("@return")) {
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
            instance.setMessage("Missing @return tag");
            saveDefectInstance(instance);
        }

        // Each thrown type is matched by its simple name against the start of each @throws note. A
        // thrown IOException therefore needs a note beginning with IOException, and a prefix check
        // also accepts a longer name that starts the same way.
        for (SimpleType simpleType : (List<SimpleType>) node.thrownExceptionTypes()) {
            SimpleName simpleName = JavaCodeUtils.getSimpleName(simpleType.getName());
            // Types for which the util yields no simple name are not checked.
            if (simpleName == null) {
                continue;
            }
            String name = simpleName.getIdentifier();
            boolean hasTag = javaDoc.getTags().stream().filter(it -> it.getName().equals("@throws"))
                    .anyMatch(it -> it.getNote().startsWith(name));
            if (!hasTag) {
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
                instance.setMessage("Missing @throws tag for '" + name + "'");
                saveDefectInstance(instance);
            }
        }

        checkParams(node, javaDoc, indent);
    }

    private void checkParams(MethodDeclaration node, JavaDoc javaDoc, String indent) {
        int bugLineNum = javaDoc.getFrom();
        // Parameters are checked in declaration order, and each one with no tag gives its own
        // defect on the comment's first line.
        for (Object obj : node.parameters()) {
            if (obj instanceof VariableDeclaration) {
                VariableDeclaration varDcl = (VariableDeclaration) obj;
                String name = varDcl.getName().getIdentifier();
                // Only the first whitespace-separated word of each @param note is compared, so
                // '@param count number of items' documents count.
                boolean hasTag = javaDoc.getTags()
                        .stream()
                        .filter(it -> it.getName().equals("@param"))
                        .anyMatch(it -> it.getNote().trim().split("\\s+")[0].equals(name));
                if (hasTag) {
                    continue;
                }
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
                instance.setMessage("Missing @param tag for '" + name + "'");
                saveDefectInstance(instance);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.AW_SCRIPT_COMMENT_CHECK;
            fixerInfo.description = DefectFixerType4Java.AW_SCRIPT_COMMENT_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
