/*
 * Checks the Javadoc of each method for tag order, a description, and @return, @throws and @param
 * tags that match the signature, and attaches a line-based fix to most defects. A visitor first
 * collects each method's Javadoc. Methods whose Javadoc contains "@hide" are skipped, and so are
 * overriding methods whose Javadoc uses "@inheritDoc". For the rest, an out-of-order tag block is
 * rewritten in canonical order, then detectDefect runs the description check and the three tag
 * checks. All checks address the current file's lines by 1-based number.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.JavaDoc;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.analyzer.java.visitor.JavadocVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.VariableDeclaration;

public class JavaDocFormatFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        var compilationUnit = javaClass.getCompilationUnit();
        JavadocVisitor visitor = new JavadocVisitor(javaClass);
        compilationUnit.accept(visitor);
        visitor.getMethodJavaDoc().forEach((methodDeclaration, javaDocOptional) -> {
            javaDocOptional.ifPresent(javaDoc -> {
                boolean isHide = javaDoc.getLines().stream()
                        .anyMatch(str -> str.contains("@hide"));
                boolean isInheritDoc = javaDoc
                        .getLines()
                        .stream()
                        .anyMatch(str -> str.contains("@inheritDoc"));
                // Both skip conditions are plain substring tests on the raw Javadoc lines; a
                // hidden method is skipped whether or not it overrides.
                if (!(JavaCommentUtil.isOverrided(methodDeclaration) && isInheritDoc) && !isHide) {
                    if (!javaDoc.isTagOrdered()) {
                        DefectInstance instance = createDefectInstance(javaDoc);
                        instance
                                .setMessage("Method javadoc tags should be in sequence of '@param', '@return', " +
                                        "'@throws'");
                        // The rewrite covers the span from the first line of the earliest tag to
                        // the last line of the latest tag.
                        int from = javaDoc.getTags().stream().map(JavaDoc.Tag::getFrom)
                                .min(Comparator.comparingInt((Integer t) -> t)).get();
                        int to = javaDoc.getTags().stream().map(JavaDoc.Tag::getTo)
                                .max(Comparator.comparingInt((Integer t) -> t)).get();
                        // rawCode holds the original text of that span; the trailing line break is
                        // dropped from it and from fixCode so both texts end alike.
                        StringBuilder rawCode = new StringBuilder();
                        appendCode(from, to, rawCode);
                        rawCode.delete(rawCode.lastIndexOf(getLineBreak()), rawCode.length());
                        StringBuilder fixCode = new StringBuilder();
                        // Reassembles the whole line ranges of the tags in @param, @return,
                        // @throws order, keeping the original order within each group. Any other
                        // tags follow in their original order. Lines in the range that belong to
                        // no tag are not copied.
                        javaDoc.getTagsByName("@param")
                                .forEach((JavaDoc.Tag tag) -> appendCode(tag.getFrom(), tag.getTo(), fixCode));
                        javaDoc.getTagsByName("@return")
                                .forEach((JavaDoc.Tag tag) -> appendCode(tag.getFrom(), tag.getTo(), fixCode));
                        javaDoc.getTagsByName("@throws")
                                .forEach((JavaDoc.Tag tag) -> appendCode(tag.getFrom(), tag.getTo(), fixCode));
                        javaDoc.getTags().stream()
                                .filter(tag -> !"@param".equals(tag.getName()) && !"@return".equals(tag.getName())
                                        && !"@throws".equals(tag.getName()))
                                .forEach((JavaDoc.Tag tag) -> appendCode(tag.getFrom(), tag.getTo(), fixCode));
                        fixCode.delete(fixCode.lastIndexOf(getLineBreak()), fixCode.length());
                        JavaCodeUtils.updateLines(instance, from, rawCode.toString(), fixCode.toString());
                        JavaCodeUtils.deleteLines(instance, from + 1, to);
                        instance.setFixDesc("Adjust tags sequence");
                        this.saveDefectInstance(instance);
                    }
                    // The content checks run whether or not the tags were out of order.
                    detectDefect(methodDeclaration, javaDoc);
                }
            });
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * 追加从from到to范围的代码，添加到builder中
     */
    private void appendCode(int from, int to, StringBuilder builder) {
        // Both bounds are inclusive and 1-based; each line gets a trailing line break, which
        // callers trim from the last one.
        for (int lineNum = from; lineNum <= to; lineNum++) {
            builder.append(getCurrentFileLines().get(lineNum - 1))
                    .append(getLineBreak());
        }
    }

    /**
     * 检测方法上的javaDoc格式性缺陷
     */
    private void detectDefect(MethodDeclaration node, JavaDoc javaDoc) {
        int bugLineNum = javaDoc.getFrom();
        if ((javaDoc.getTo() - javaDoc.getFrom()) <= 1) {
            // 因为缺失了function信息，其它的无法处理了。。。
            DefectInstance instance = createDefectInstance(javaDoc);
            instance.setMessage("Javadoc content should appear in lines between the first line and the last line");
            saveDefectInstance(instance);
            return;
        }
        String fromLine = getCurrentFileLines().get(bugLineNum - 1);
        String indent = StringUtil.getIndent(fromLine);
        // detect if missing function description
        if (javaDoc.getDescription() == null) {
            DefectInstance instance = createDefectInstance(javaDoc);
            instance.setMessage("Missing function description");
            String fixCode = fromLine + getLineBreak() + indent + " * " + node.getName().getIdentifier();
            if (!javaDoc.getTags().isEmpty()) {
                fixCode = fixCode + getLineBreak() + indent + " *";
            }
            JavaCodeUtils.updateLine(instance, bugLineNum, fixCode);
            instance.setFixDesc("Add function description");
            saveDefectInstance(instance);
        }
        // detect if missing @return or redundant
        checkVoidAndReturn(node, javaDoc, bugLineNum, indent);
        // detect if missing @throws
        checkSimpleType(node, javaDoc, bugLineNum, indent);
        // detect if missing @param
        checkParameter(node, javaDoc, indent);
    }

    private void checkVoidAndReturn(MethodDeclaration node, JavaDoc javaDoc, int bugLineNum, String indent) {
        // Constructors are excluded in every branch because JDT gives them no return type; the
        // type is compared by its source text, so only a literal void counts as void.
        if (!node.isConstructor() && "void".equals(node.getReturnType2().toString()) && javaDoc.hasTag("@return")) {
            DefectInstance instance = createDefectInstance(javaDoc);
            instance.setMessage("Redundant @return tag for method that return void,suggest to delete @return tag");
            // Only the first line of the first @return tag is deleted.
            int lineNum = javaDoc.getTagsByName("@return").get(0).getFrom();
            JavaCodeUtils.deleteLines(instance, lineNum, lineNum);
            instance.setFixDesc("Delete @return tag");
            saveDefectInstance(instance);
        } else if (!node.isConstructor() && !"void".equals(node.getReturnType2().toString()) &&
                !javaDoc.hasTag("@return")) {
            DefectInstance instance = createDefectInstance(javaDoc);
            instance.setMessage("Missing @return tag");
            // The missing tag goes before the first @throws tag, or else before the closing line,
            // with the return type's text as its description, e.g. " * @return String".
            int lineNum = javaDoc.hasTag("@throws") ? javaDoc.getTagsByName("@throws").get(0).getFrom() :
                    javaDoc.getTo();
            String fixCode = indent + " * @return " + node.getReturnType2().toString();
            String buggyLine = getCurrentFileLines().get(lineNum - 1);
            JavaCodeUtils.updateLine(instance, lineNum, (fixCode + getLineBreak() + buggyLine));
            instance.setFixDesc("Add @return tag");
            saveDefectInstance(instance);
        } else if (!node.isConstructor() && !"void".equals(node.getReturnType2().toString()) &&
                javaDoc.hasTag("@return")) {
            // Each @return tag without a description is reported on its first line with no fix.
            javaDoc.getTags().stream().filter(tag -> tag.getName().equals("@return")).forEach(tag -> {
                if (!tag.hasDescription()) {
                    DefectInstance defectInstance = createADummyDefectInstance(tag.getFrom(), tag.getFrom());
                    defectInstance.setMessage("Missing @return tag description");
                    saveDefectInstance(defectInstance);
                }
            });
        }
    }

    private void checkSimpleType(MethodDeclaration node, JavaDoc javaDoc, int bugLineNum, String indent) {
        // Each declared exception is checked on its own, so a method throwing two undocumented
        // exceptions gets two defects that insert before the same closing line.
        for (SimpleType simpleType : (List<SimpleType>) node.thrownExceptionTypes()) {
            SimpleName simpleName = JavaCodeUtils.getSimpleName(simpleType.getName());
            if (simpleName == null) {
                continue;
            }
            String name = simpleName.getIdentifier();
            String fullyQualifiedName = simpleType.getName().getFullyQualifiedName();
            // A @throws tag counts when its text starts with the simple or the fully qualified
            // exception name.
            boolean hasTag = javaDoc.getTags().stream()
                    .filter(tag -> tag.getName().equals("@throws"))
                    .anyMatch(tag -> tag.getNote().startsWith(name) || tag.getNote().startsWith(fullyQualifiedName));
            if (!hasTag) {
                DefectInstance instance = createDefectInstance(javaDoc);
                instance.setMessage("Missing @throws tag for '" + name + "'");
                int lineNum = javaDoc.getTo();
                // The exception name is repeated as the placeholder description, e.g. " * @throws
                // IOException IOException".
                String fixCode = indent + " * @throws " + name + " " + name;
                String buggyLine = getCurrentFileLines().get(lineNum - 1);
                JavaCodeUtils.updateLine(instance, lineNum, (fixCode + getLineBreak() + buggyLine));
                instance.setFixDesc("Add @throws tag");
                saveDefectInstance(instance);
            }
        }
    }

    private void checkParameter(MethodDeclaration node, JavaDoc javaDoc, String indent) {
        for (Object obj : node.parameters()) {
            if (obj instanceof VariableDeclaration) {
                VariableDeclaration varDcl = (VariableDeclaration) obj;
                String name = varDcl.getName().getIdentifier();
                // The first word of each @param tag's text is compared with the parameter name;
                // e.g. the text "  count the total" matches a parameter named count.
                boolean hasTag = javaDoc.getTags().stream()
                        .filter(tag -> tag.getName().equals("@param"))
                        .anyMatch(tag -> tag.getNote().trim().split("\\s+")[0].equals(name));
                if (hasTag) {
                    continue;
                }
                DefectInstance instance = createDefectInstance(javaDoc);
                instance.setMessage("Missing @param tag for '" + name + "'");
                // A missing @param goes before the first @return, else before the first @throws,
                // else before the closing line, which keeps parameters ahead of the other tags.
                int lineNum = javaDoc.getTo();
                if (javaDoc.hasTag("@return")) {
                    lineNum = javaDoc.getTagsByName("@return").get(0).getFrom();
                } else if (javaDoc.hasTag("@throws")) {
                    lineNum = javaDoc.getTagsByName("@throws").get(0).getFrom();
                }
                String fixCode = indent + " * @param " + name + " " + name;
                String buggyLine = getCurrentFileLines().get(lineNum - 1);
                JavaCodeUtils.updateLine(instance, lineNum, (fixCode + getLineBreak() + buggyLine));
                instance.setFixDesc("Add @param tag");
                saveDefectInstance(instance);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field, so later calls return the
        // same instance.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.JAVA_DOC_FORMAT;
            fixerInfo.description = DefectFixerType4Java.JAVA_DOC_FORMAT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
