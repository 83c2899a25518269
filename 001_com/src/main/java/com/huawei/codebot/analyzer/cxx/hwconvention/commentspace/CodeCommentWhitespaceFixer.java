/*
 * Checks only that a trailing comment is separated from the code before it by a space, not by a
 * tab or by nothing. It parses the file and passes every comment to the inherited
 * checkSpaceBeforeComment. The inherited generateFixCode rewrites lines through the cxxFileModel
 * stored here.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.commentspace;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * C++代码检查规则，注释的规范：
 * 只检查右侧注释与前面的代码之间至少有1个空格（不能用TAB代替空格）。
 */
public class CodeCommentWhitespaceFixer extends CommentWhitespaceFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // Stored because the inherited generateFixCode reads the file's lines from this field, so
        // it must hold the model the defects came from.
        this.cxxFileModel = fileModel;
        String originalContent = fileModel.getOriginalFileContent();
        String extension = FilenameUtils.getExtension(fileModel.getFilePath());
        // Line endings are unified before both splitting and parsing, so the split lines and the
        // parsed comment locations come from the same text and fileCodes[n - 1] is line n.
        String originalCodeModified = originalContent.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
        String[] fileCodes = originalCodeModified.split("\n");

        IASTTranslationUnit translationUnitOriginal = CxxCodeAnalyzer.createTranslationUnitFromString(originalCodeModified, extension);
        // get the comments in the file
        IASTComment[] comments = translationUnitOriginal.getComments();

        for (IASTComment comment : comments) {
            // check the space between the right comment and the previous code
            checkSpaceBeforeComment(comment, fileCodes);
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field; later calls return the same
        // object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_CODE_COMMENT_ADDSPASE;
            info.description = "The right comment and the previous code must have at least 1 space";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
