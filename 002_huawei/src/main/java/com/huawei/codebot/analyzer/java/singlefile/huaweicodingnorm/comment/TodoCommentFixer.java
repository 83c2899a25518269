package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * <p>
 * 不允许存在例如TODO, FIXME 之类的未完成注释。
 **/
public class TodoCommentFixer extends JavaGenericDefectFixer {
    Pattern pattern = Pattern
            .compile("^((todo|fixme)|(todo|fixme)[^a-z].*)", Pattern.CASE_INSENSITIVE);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit cu = fileModel.getCompilationUnit();
        List<Comment> comments = cu.getCommentList();
        comments.forEach(comment -> {
            String commentString = JavaCodeUtils.getRawSignature(cu, getCurrentFileLines(), getLineBreak(), comment);
            commentString = commentString.replaceAll("/", "").replaceAll("\\*", "").replaceAll("\\r", " ")
                    .replaceAll("\\n", "").trim();
            Matcher m = pattern.matcher(commentString);
            if (m.matches()) {
                DefectInstance instance = createDefectInstance(cu, comment);
                int startLine = cu.getLineNumber(comment.getStartPosition());
                // The end line is taken at the offset just past the comment's last character.
                int endLine = cu.getLineNumber(comment.getStartPosition() + comment.getLength());
                instance.getContext().add("from", startLine);
                instance.getContext().add("to", endLine);
                saveDefectInstance(instance);
            }
            return;
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // Each context entry is read as a list whose first element is the Integer stored during
        // detection.
        int bugBeginLineNum = (Integer) defectInstance.getContext().get("from").get(0);
        int bugEndLineNum = (Integer) defectInstance.getContext().get("to").get(0);

        for (int i = bugBeginLineNum; i <= bugEndLineNum; i++) {
            String line = getCurrentFileLines().get(i - 1);
            if (line.trim().matches("(?i)^(//|/\\*|\\*)?\\s*(todo|fixme)([^a-z].*)?$")) {
                JavaCodeUtils.deleteLines(defectInstance, i, i);
            }
        }
        defectInstance.setFixDesc("Remove comment");
        // The defect is marked as fixed with AUTOFIX status, and its fix description is "Remove
        // comment".
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.TODO_COMMENT;
            fixerInfo.description = DefectFixerType4Java.TODO_COMMENT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }

}
