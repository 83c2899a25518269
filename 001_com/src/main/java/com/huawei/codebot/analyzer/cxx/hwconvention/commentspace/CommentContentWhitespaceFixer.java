/*
 * Checks only that a comment marker is followed by a space. After line endings are normalized and
 * the text is parsed, block comments go to the inherited checkBlockComment and line comments to
 * checkLineComment. The defects they collect for the current file are returned. The spacing check
 * before trailing comments is not run by this class.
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
 * 只检查注释符与注释内容之间必须有1个空格（行注释和块注释）。
 */
public class CommentContentWhitespaceFixer extends CommentWhitespaceFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // Stored because the inherited generateFixCode reads the file's lines from this field when
        // it rewrites a reported line.
        this.cxxFileModel = fileModel;
        String extension = FilenameUtils.getExtension(fileModel.getFilePath());
        String originalContent = fileModel.getOriginalFileContent();
        String originalCodeModified = originalContent.replaceAll("\r\n", "\n").replaceAll("\r", "\n");

        IASTTranslationUnit translationUnitOriginal = CxxCodeAnalyzer.createTranslationUnitFromString(originalCodeModified, extension);
        //获取文件中的注释
        IASTComment[] comments = translationUnitOriginal.getComments();

        // Split from the same normalized text that was parsed, so the parser's 1-based line n is
        // fileCodes[n - 1].
        String[] fileCodes = originalCodeModified.split("\n");

        for (IASTComment comment : comments) {

            // 多行注释
            if (comment.isBlockComment()) {
                // A block comment can span several lines, and each of its lines is checked against
                // the begin, body or end rule.
                checkBlockComment(comment, fileCodes);
            } else {
                // 单行注释
                checkLineComment(comment, fileCodes);
            }
        }
        return getCurrentFileDefectInstances();
    }


    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_COMMENT_CONTENT_ADDSPASE;
            info.description = "There must be 1 space between the comment characters and the comment content";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
