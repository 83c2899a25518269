/*
 * Reports a file whose base name, cut at the first dot, does not start with an uppercase letter or
 * contains anything besides ASCII letters and digits. detectDefectsForFileModel calls
 * fileNameUpperCamelCase, which derives the base name from the model's path and tests it with
 * isValidFileName. At most one defect is saved per file, at the translation unit's starting line.
 */
package com.huawei.codebot.analyzer.cxx.edkii;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.io.File;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File names should use the UpperCamelCase naming style.
 */
public class FileNameUpperCamelCaseChecker extends CxxGenericDefectFixer
{
    private static final Logger logger = LoggerFactory.getLogger(FileNameUpperCamelCaseChecker.class);

    /**
     * 检查文件名是否遵循了大驼峰的命名风格
     * @param fileModel :文件模型
     */
    private void fileNameUpperCamelCase(CxxFileModel fileModel)
    {
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        File fileObj = new File(fileModel.getFilePath());
        // 获取文件名
        String fileName = fileObj.getName();
        // Everything after the first dot is dropped: 'MyFile.test.c' gives 'MyFile', and
        // '.hidden.c' gives an empty name, which fails.
        fileName = fileName.split("\\.")[0];
        if (!isValidFileName(fileName))
        {
            String defectMsg = getFixerInfo().getDescription();
            // The defect belongs to the whole file, so its line comes from the translation unit
            // rather than from any one declaration.
            saveDefectInstance(translationUnit.getFileLocation().getStartingLineNumber(), defectMsg);
        }
    }

    /**
     * 验证文件名是否符合大驼峰命名规则
     * @param fileName :文件名
     * @return 文件名是否有效
     */
    private boolean isValidFileName(String fileName)
    {
        // 检查文件名是否为空
        if (fileName == null || fileName.isEmpty())
        {
            return false;
        }

        // 检查第一个字符是否为大写字母
        char charAt = fileName.charAt(0);
        // Character.isUpperCase also accepts non-ASCII capitals, but the pattern below rejects
        // them.
        if (!Character.isUpperCase(charAt)) {
            return false;
        }
        // For example, 'MyFile2' passes, 'myFile' fails on the first letter, and 'My_File' fails
        // here; the pattern does not require any lowercase letters, so 'ABC' passes.
        if (!fileName.matches("^[A-Za-z0-9]+$"))
        {
            return false;
        }
        // 文件名有效
        return true;
    }

    /**
     * 外部调用接口
     * @param fileModel :抽象语法树模型
     * @return 检测结果
     * @throws CodeBotRuntimeException 异常
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException
    {
        fileNameUpperCamelCase(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 检查规则
     * @return 规则信息
     */
    @Override
    public FixerInfo getFixerInfo()
    {
        // Built once and cached in the inherited field; its description is the defect message.
        if (fixerInfo == null)
        {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FILE_NAME_UPPER_CAMEL_CASE;
            info.description = "File name should use the UpperCamelCase naming style.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
