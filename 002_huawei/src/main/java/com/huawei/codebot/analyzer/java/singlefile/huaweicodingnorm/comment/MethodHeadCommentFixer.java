/*
 * Finds @param, @return and @throws tags in method Javadocs that carry no description, and records
 * a fix that appends text to the tag's line. The visitor maps each method to its optional Javadoc,
 * and methods without one are ignored. The remaining tags are filtered by hasDescription, by name,
 * and for @param by whether the note names a real parameter. The appended text is the tag's note,
 * or the method's return type when the note is blank. message and fixDescription give the per-tag
 * texts.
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
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * <p>
 * 方法注释中的参数（@param）、返回值（@return）、异常事件（@throws）都要包含描述。
 **/
public class MethodHeadCommentFixer extends JavaGenericDefectFixer {
    /**
     * Only tags with these names are repaired; other tags without a description are left alone.
     */
    private static final List<String> TAGS = Arrays.asList("@param", "@return", "@throws");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit cu = fileModel.getCompilationUnit();
        JavadocVisitor javadocVisitor = new JavadocVisitor(fileModel);
        cu.accept(javadocVisitor);
        javadocVisitor.getMethodJavaDoc().forEach((method, javadoc) -> javadoc.ifPresent(doc -> {
            // These are the declared parameter names, used to skip an @param tag whose note names
            // no actual parameter, for example one left over after a rename.
            Set<String> exists = (Set<String>) method.parameters().stream()
                    .filter(s -> s instanceof SingleVariableDeclaration)
                    .map(s -> ((SingleVariableDeclaration) s).getName().getIdentifier()).collect(Collectors.toSet());
            doc.getTags().stream().filter(t -> !t.hasDescription()).forEach(tag -> {
                if (!TAGS.contains(tag.getName())) {
                    return;
                }
                if (tag.getName().equals("@param") && !exists.contains(tag.getNote())) {
                    return;
                }
                // The tag's getFrom value is used as a 1-based file line, and the defect covers
                // only that line.
                int line = tag.getFrom();
                DefectInstance instance = createADummyDefectInstance(line, line);
                instance.setMessage(message(tag));
                // without a note, the return type serves as the description
                String note;
                // Example: a bare "@param count" has note "count" and becomes "@param count
                // count", and a bare "@return" on "int size()" becomes "@return int". When the
                // note is blank and there is no return type, as on a constructor, the tag is
                // dropped before saveDefectInstance.
                if (StringUtils.isNotBlank(tag.getNote())) {
                    note = tag.getNote();
                } else {
                    if (method.getReturnType2() == null) {
                        return;
                    }
                    note = method.getReturnType2().toString();
                }
                
                String current = getCurrentFileLines().get(line - 1);
                // The line is rebuilt from its indent and trimmed text, so trailing whitespace is
                // dropped before the single space and the note.
                String fixed = StringUtil.getIndent(current) + current.trim() + " " + note;
                JavaCodeUtils.updateLine(instance, line, fixed);
                instance.setFixDesc(fixDescription(tag));
                saveDefectInstance(instance);
            });
        }));
        
        return getCurrentFileDefectInstances();
    }
    
    /**
     * The default branch returns an empty string; the caller only passes names from TAGS.
     */
    private String fixDescription(JavaDoc.Tag tag) {
        switch (tag.getName()) {
            case "@param":
                return "Add description for @param '" + tag.getNote() + "'";
            case "@return":
                return "Add description for @return";
            case "@throws":
                return "Add description for @throws '" + tag.getNote() + "'";
            default:
                return "";
        }
    }
    
    private String message(JavaDoc.Tag tag) {
        switch (tag.getName()) {
            case "@param":
                return "Missing description for @param tag named '" + tag.getNote() + "'";
            case "@return":
                return "Missing description for @return tag";
            case "@throws":
                return "Missing description for @throws tag named '" + tag.getNote() + "'";
            default:
                return "";
        }
    }
    
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.METHOD_HEAD_COMMENT;
            fixerInfo.description = DefectFixerType4Java.METHOD_HEAD_COMMENT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
    
}
