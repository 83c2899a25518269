/*
 * Flags every source line longer than 80 characters: detectDefectsForFileModel runs check over the
 * file's lines and returns the defects it saved.
 */
package com.huawei.codebot.analyzer.cxx.maple;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maple check code length.
 */
public class CodeLengthCheckMaple extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(CodeLengthCheckMaple.class);


    private void check(CxxFileModel fileModel) {
        List<String> codeList = fileModel.getFileLines();
        int codeSize = codeList.size();
        for (int i = 0; i < codeSize; i++) {
            String lineCode = codeList.get(i);
            // Length counts chars, so a tab counts as one and a line of exactly 80 passes.
            if (lineCode.length() > 80) {
                String defectMsg = getFixerInfo().getDescription();
                saveDefectInstance(i + 1, defectMsg);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The rule info is built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_CODE_LENGTH_MAPLE;
            info.description = "Ensure that each line is no more than 80 characters in length.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
