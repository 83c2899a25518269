/*
 * Reports lines of a C file in which TestCaseCheckUtil.containsTargetFunc finds "printf(" and that
 * do not lie in a comment. The whole file is scanned line by line rather than by function, and
 * only the file-type gate applies.
 */
package com.huawei.codebot.analyzer.cxx.testcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;

/**
 * printf 控制台打印检查器
 */
public class TestCasePrintFuncCheck extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // 判断当前文件类型是否需要检查
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkLogFunc(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 检测未被注释的 printf 调用
     */
    private void checkLogFunc(CxxFileModel fileModel){
        // The comment map is built once and reused for every line.
        Map<Integer,Integer> commentLineMap = TestCaseCheckUtil.getCommentMap(fileModel);
        List<String> lineCodes = fileModel.getOriginalFileLines();
        int listSize = lineCodes.size();
        for(int i=0;i<listSize;i++){
            String codeLine = lineCodes.get(i);
            if(TestCaseCheckUtil.containsTargetFunc(codeLine,"printf(")){
                // 是否是注释
                checkComment(i+1,commentLineMap);
            }
        }
    }

    private void checkComment(int lineNum, Map<Integer,Integer> commentLineMap){
        // 注释中的 printf 不报缺陷
        boolean isComment = TestCaseCheckUtil.isComment(lineNum,commentLineMap);
        if(!isComment){
            saveDefectInstance(lineNum, getFixerInfo().description);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The FixerInfo is created once and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_PRINT_FUNCTION_CHECK;
            info.description = "TRUST.2.9:Locating information cannot be printed only to the console, must be recorded using storage media.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
