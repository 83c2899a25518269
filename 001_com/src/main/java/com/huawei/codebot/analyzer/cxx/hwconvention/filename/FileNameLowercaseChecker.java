/*
 * Reports a C/C++ source file whose base name contains any character other than a lowercase
 * letter, a digit or an underscore. The base name is the text before the first dot of the file
 * name. detectDefectsForFileModel runs the check and returns the defects saved for the current
 * file. The one possible defect is placed at the translation unit's starting line, and its message
 * begins with the rule description. getFixerInfo builds that description on its first call and
 * reuses the cached object afterwards.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.filename;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * C++ 文件名使用小写表示  检测对象为代码文件名，省略后缀   检测规则：文件名使用小写表示，小写英文字母、下划线、数字
 */
public class FileNameLowercaseChecker extends CxxGenericDefectFixer{
    private void fileNameLowercase(CxxFileModel fileModel){
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        File fileObj = new File(fileModel.getFilePath());
        String fileName = fileObj.getName();
        // Only the part before the first dot is checked, so "my_file.test.cpp" yields "my_file",
        // and a name starting with a dot such as ".cfg" yields an empty string.
        fileName = fileName.split("\\.")[0];
        if (!isValidFileName(fileName)) {
            String defectMsg = getFixerInfo().getDescription() + "File names naming are allowed only with lowercase letters, numbers, and underscores (_).";
            saveDefectInstance(translationUnit.getFileLocation().getStartingLineNumber(), defectMsg);
        }
    }

    private boolean isValidFileName(String fileName) {
        // A blank base name, such as the one left by a leading dot, counts as invalid and is
        // reported.
        if (StringUtils.isBlank(fileName)) {
            return false;
        }
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            // Character.isLowerCase and isDigit are Unicode-aware, so non-ASCII lowercase letters
            // and digits also pass, while "Foo1" fails at 'F'.
            if (!Character.isLowerCase(c) && c != '_' && !Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException{
        fileNameLowercase(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo(){
        if(fixerInfo==null){
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FILE_NAME_LOWERCASE;
            info.description="Use lowercase file names.";
            fixerInfo=info;
        }
        return fixerInfo;
    }
}
