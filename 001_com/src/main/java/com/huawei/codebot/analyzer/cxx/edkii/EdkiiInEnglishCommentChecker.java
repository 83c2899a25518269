/*
 * Reports each comment that StringUtil.isChinese accepts, placing the defect at the comment's
 * first line. detectDefectsForFileModel passes the file's translation unit to check, which walks
 * every comment from getComments and hands flagged lines to saveViolationItem. errorLines is
 * shared between these two methods and keeps one line from being reported twice.
 */
package com.huawei.codebot.analyzer.cxx.edkii;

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
 * comments are written in English
 */
public class EdkiiInEnglishCommentChecker extends CxxGenericDefectFixer
{
    private static final Logger logger = LoggerFactory.getLogger(EdkiiInEnglishCommentChecker.class);

    /**
     * 已上报的行号，用于去重
     */
    private Set<Integer> errorLines = new HashSet<>();

    /**
     * 检查入口
     * @param translationUnit 文件中的translationUnit节点
     */
    private void check(IASTTranslationUnit translationUnit)
    {
        // Cleared for each file so that lines reported for an earlier file do not suppress the
        // same line numbers in this one.
        errorLines.clear();
        IASTComment[] allComments = translationUnit.getComments();
        for (IASTComment comment : allComments)
        {
            // The raw signature is the comment's source text, delimiters included.
            String strComment = comment.getRawSignature();
            if (StringUtil.isChinese(strComment))
            {
                saveViolationItem(comment.getFileLocation().getStartingLineNumber());
            }
        }
    }

    /**
     * 保存检查结果
     * @param line 行号
     */
    private void saveViolationItem(int line)
    {
        // Two comments starting on the same line, such as a block comment followed by a line
        // comment, yield only one defect.
        if (!errorLines.contains(line))
        {
            errorLines.add(line);
            String defectMsg = getFixerInfo().getDescription();
            saveDefectInstance(line, defectMsg);
        }
    }

    /**
     * 于外部调用的接口
     *
     * @param fileModel :抽象语法树模型
     * @return 检测结果
     * @throws CodeBotRuntimeException 异常
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException
    {
        check(fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    /**
     * 检测规则
     *
     * @return 规则信息
     */
    @Override
    public FixerInfo getFixerInfo()
    {
        // Built once and cached; its description is the message for every defect.
        if (fixerInfo == null)
        {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_EDKII_IN_ENGLISH_COMMENT;
            info.description = "Use english comments please.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
