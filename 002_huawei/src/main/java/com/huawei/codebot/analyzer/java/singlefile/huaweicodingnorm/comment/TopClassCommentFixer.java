/*
 * Reports problems with the Javadoc of a file's first top-level type and attaches a text edit to
 * each problem. A visitor first collects the Javadoc of every class, interface, enum and
 * annotation type; if the first type has none, a complete comment is generated and inserted above
 * it. If the first type is public and is a class, interface or enum with an existing Javadoc,
 * three checks run on that comment in a fixed order: the description, the @since tag, and the
 * spacing between the description and the tags. The third check can merge its edit into a defect
 * saved by the second, so the order matters.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.JavaDoc;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.JavadocVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * check whether there missing javadoc comment, empty line, missing @since tag description
 */
public class TopClassCommentFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // The subclass also records annotation type declarations, which are needed to build the
        // merged map below.
        TopClassCommentFixer.JavadocSubVisitor visitor = new TopClassCommentFixer.JavadocSubVisitor(javaClass);
        compilationUnit.accept(visitor);

        // Only the first top-level type is checked; a file with no type declarations yields no
        // defects.
        if(CollectionUtils.isNotEmpty(compilationUnit.types()) && compilationUnit.types().get(0) instanceof ASTNode){
            ASTNode root = (ASTNode) compilationUnit.types().get(0);
            // Merging the three maps lets the root be looked up whatever kind of type it is. A
            // missing key and an empty Optional both mean that the root has no Javadoc.
            Map<ASTNode, Optional<JavaDoc>> typeEnumAnnotationDeclarationMap = new HashMap<>();
            typeEnumAnnotationDeclarationMap.putAll(visitor.getTypeJavaDoc());
            typeEnumAnnotationDeclarationMap.putAll(visitor.getEnumJavaDoc());
            typeEnumAnnotationDeclarationMap.putAll(visitor.getAnnotationTypeDeclarationJavaDoc());
            // missing javadoc
            if(!typeEnumAnnotationDeclarationMap.containsKey(root) || !typeEnumAnnotationDeclarationMap.get(root).isPresent()){
                // Members of types() are type declarations, so this cast holds.
                detectDefect(compilationUnit, (AbstractTypeDeclaration) root);
            }
            // detect Enum
            detectEnum(visitor, root);
            // detect Type
            detectType(visitor, root);
        }

        return getCurrentFileDefectInstances();
    }

    /**
     * Content checks run only on enum, class and interface roots; an annotation-type root is only
     * checked for a missing comment. Only the root itself qualifies, and only when it is public.
     */
    private void detectEnum(JavadocVisitor visitor, ASTNode root){
        visitor.getEnumJavaDoc().forEach((type, optional) -> {
            if(type.equals(root) && JavaCodeUtils.isPublic(type.modifiers())){
                optional.ifPresent(javaDoc -> detectDefect(javaDoc, type.getName().getIdentifier()));
            }
        });
    }

    private void detectType(JavadocVisitor visitor, ASTNode root){
        visitor.getTypeJavaDoc().forEach((type, optional) -> {
            if(type.equals(root) && JavaCodeUtils.isPublic(type.modifiers())){
                optional.ifPresent(javaDoc -> detectDefect(javaDoc, type.getName().getIdentifier()));
            }
        });
    }

    private void detectDefect(CompilationUnit compilationUnit, AbstractTypeDeclaration type) {
        // JDT lines are 1-based and columns 0-based: a declaration at line 5, column 0 is reported
        // at line 5, column 1.
        int bugLineNum = compilationUnit.getLineNumber(type.getStartPosition());
        int bugColumnNum = compilationUnit.getColumnNumber(type.getStartPosition()) + 1;
        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugColumnNum, bugLineNum, bugColumnNum);
        instance.setMessage("Missing javadoc description");
        // fix
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("/**")
                .append(getLineBreak())
                .append(" * ")
                .append(type.getName())
                .append(getLineBreak())
                .append(" *")
                .append(getLineBreak())
                .append(" * @since ")
                .append(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .append(getLineBreak())
                .append(" */")
                .append(getLineBreak());
        // With no Javadoc present, JDT starts the declaration at its first modifier or annotation,
        // so the comment goes above those as well.
        int fixLine = compilationUnit.getLineNumber(type.getStartPosition());
        int fixBeginCol = 1;
        FixRange fixRange = new FixRange(fixLine, fixBeginCol, fixLine, fixBeginCol);
        FixAction fixAction = new FixAction(fixRange, stringBuilder.toString());
        FixOption fixOption = new FixOption();
        fixOption.setDescription("Add Javadoc description");
        fixOption.addAction(fixAction);
        instance.setFixes(Collections.singletonList(fixOption));
        saveDefectInstance(instance);
    }

    private void detectDefect(JavaDoc javaDoc, String type) {
        dealNoDescription(javaDoc, type);
        dealSinceTag(javaDoc);
        dealDescriptionAndSinceTag(javaDoc);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on the first call and cached in the inherited field.
        if(this.fixerInfo == null){
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.TOP_CLASS_COMMENT;
            fixerInfo.description = DefectFixerType4Java.TOP_CLASS_COMMENT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    /**
     * An inner class, so each instance belongs to the enclosing fixer.
     */
    class JavadocSubVisitor extends JavadocVisitor{
        public JavadocSubVisitor(JavaClass javaClass) {
            super(javaClass);
        }

        /**
         * Picks the annotation-type entries out of the inherited map that holds all recorded
         * nodes.
         */
        public Map<AnnotationTypeDeclaration, Optional<JavaDoc>> getAnnotationTypeDeclarationJavaDoc(){
            Map<AnnotationTypeDeclaration, Optional<JavaDoc>> annotationJavaDoc = new HashMap<>();
            getJavaDocMap().forEach((node, javaDoc) -> {
                if (node instanceof AnnotationTypeDeclaration){
                    annotationJavaDoc.put((AnnotationTypeDeclaration) node, javaDoc);
                }
            });
            return annotationJavaDoc;
        }

        @Override
        public boolean visit(AnnotationTypeDeclaration node) {
            // Records this node's Javadoc, or its absence, in the inherited map before normal
            // traversal continues.
            getJavadoc(node, node.getJavadoc());
            return super.visit(node);
        }
    }

    private void dealNoDescription(JavaDoc javaDoc, String type) {
        if (javaDoc.getDescription() != null) {
            return;
        }

        DefectInstance instance = createDefectInstance(javaDoc);
        instance.setMessage("Missing javadoc description");
        String rawCode = getCurrentFileLines().get(javaDoc.getFrom() - 1);
        String fixCode =
                rawCode + getLineBreak() + StringUtil.getIndent(rawCode) + " * " + type;
        JavaCodeUtils.updateLines(instance, instance.getMainBuggyLineNumber(), rawCode, fixCode);
        instance.setFixDesc("Add Javadoc description");
        saveDefectInstance(instance);
    }

    private void dealSinceTag(JavaDoc javaDoc) {
        // The same yyyy-MM-dd date is used for both the missing-tag and the empty-tag cases.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // With no @since tag, a line "* @since <date>" indented like the closing line is inserted
        // in front of the closing line.
        if (!javaDoc.getTags().stream().anyMatch(x -> x.getName().equals("@since"))) {
            DefectInstance instance = createDefectInstance(javaDoc);
            instance.setMessage("Missing javadoc @since tag");
            String rawCode = getCurrentFileLines().get(javaDoc.getTo() - 1);
            String fixCode =
                    StringUtil.getIndent(rawCode) + "* @since " + date + getLineBreak() + rawCode;
            JavaCodeUtils.updateLines(instance, javaDoc.getTo(), rawCode, fixCode);
            instance.setFixDesc("Add @since tag");

            saveDefectInstance(instance);
        } else {
            // Every @since tag without text gets its own defect.
            javaDoc.getTags().stream().filter(tag -> tag.getName().equals("@since")).forEach(tag -> {
                if (!tag.hasDescription()) {
                    // The defect sits at the tag's line and column 1. dealDescriptionAndSinceTag
                    // matches on this line number to merge its own edit into this defect.
                    DefectInstance instance =
                            createADummyDefectInstance(tag.getFrom(), 1, tag.getFrom(), 1);
                    instance.setMessage("Missing @since tag description");
                    String rawCode = getCurrentFileLines().get(tag.getFrom() - 1);
                    String fixCode =
                            StringUtil.getIndent(rawCode) + rawCode.trim() + " " + date;
                    JavaCodeUtils.updateLine(instance, tag.getFrom(), fixCode);
                    instance.setFixDesc("Add @since tag description");
                    saveDefectInstance(instance);
                }
            });
        }
    }

    private void dealDescriptionAndSinceTag(JavaDoc javaDoc) {
        // A comment without a description or without tags has no gap to check.
        if (javaDoc.getDescription() == null || javaDoc.getTags().isEmpty()) {
            return;
        }

        int from = javaDoc.getDescription().getTo();
        int to = javaDoc.getTags().get(0).getFrom();
        if (to - from == 2) {
            return;
        }

        int bugLineNum = from;
        // If a defect already exists on the tag line, it is reused so that both edits replace that
        // line in one update.
        List<DefectInstance> defectInstances = getCurrentFileDefectInstances();
        defectInstances =
                defectInstances.stream().filter(x -> x.getMainBuggyLineNumber() == to).collect(Collectors.toList());

        DefectInstance instance = CollectionUtils.isNotEmpty(defectInstances) ? defectInstances.get(0)
                : createADummyDefectInstance(bugLineNum, 1, bugLineNum, 1);

        instance.setMessage("There must be only one empty line between javadoc description and tags");
        // The tag directly follows the description, so a "*" line indented like the description's
        // last line is needed before it.
        if (to - from == 1) {
            String fromLine = getCurrentFileLines().get(from - 1);
            String newLine = StringUtil.getIndent(fromLine) + "*";
            if (CollectionUtils.isNotEmpty(defectInstances)) {
                // The replacement for line `to` is the new blank line followed by the tag line
                // with today's date appended. This covers both the spacing problem and the @since
                // text in one edit.
                StringBuilder fixSinceTag = new StringBuilder();
                String tagLine = getCurrentFileLines().get(to - 1);
                fixSinceTag.append(StringUtil.getIndent(tagLine)).append(tagLine.trim()).append(" ")
                        .append(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                String fixCode = newLine + getLineBreak() + fixSinceTag;
                JavaCodeUtils.updateLine(instance, to, fixCode);

                instance.setFixDesc(
                        "Insert empty line before line " + to + " and Add @since tag description in line " + to);
                instance.setMessage(
                        "There must be only one empty line between javadoc description and tags and missing @since tag description");
            } else {
                // Replaces the tag line with the blank line plus the unchanged tag line.
                JavaCodeUtils.updateLine(
                        instance, to, newLine + getLineBreak() + getCurrentFileLines().get(to - 1));
                instance.setFixDesc("Insert empty line after line " + bugLineNum);
            }
        } else {
            JavaCodeUtils.deleteLines(instance, from + 1, to - 2);
            instance.setFixDesc("Remove redundant empty lines");
        }

        saveDefectInstance(instance);
    }
}
