/*
 * Reports each comment in a C file whose raw text StringUtil.isChinese accepts, at the comment's
 * starting line, with the rule description as the message. detectDefectsForFileModel clears the
 * per-line set before the scan, and saveViolationItem lets only one report through per line, so
 * two such comments on one line give a single defect.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检查代码中是否出现中文注解
 *
 */
public class EnglishCommentChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(EnglishCommentChecker.class);

    private Set<Integer> errorLines = new HashSet<Integer>(); // 为了去除重复行的错误，把错误的行号存入该集合

    // 保存错误信息的函数，避免报错在一行上
    private void saveViolationItem(Integer line) {
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            String defectMsg = getFixerInfo().getDescription();
            saveDefectInstance(line, defectMsg);

        }

    }

    // 获取所有注释，并判断是否包含中文或者中文标点
    private void check(IASTTranslationUnit translationUnit) {

        // 获取所有注释
        IASTComment[] allComments = translationUnit.getComments();

        // 遍历所有注释
        for (IASTComment comment : allComments) {
            // getRawSignature returns the comment's source text with its delimiters, so a block
            // comment that spans several lines is judged as one string and reported at its first
            // line.
            String strComment = comment.getRawSignature();

            // 如果注释中存在中文字符:报错
            if (StringUtil.isChinese(strComment)) {
                saveViolationItem(comment.getFileLocation().getStartingLineNumber());
            }
        }

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // The set is an instance field, so it must be emptied, or lines from the last file would
        // suppress this file's reports.
        errorLines.clear();
        check(fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_ENGLISH_COMMENT;
            info.description = "kernel规范26:kernel注释使用英文,请检查注释是否包含中文或中文字符";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
