package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * 注释符号使用错误
 */
public class EndOfCommentNotWithinCommentChecker extends CxxGenericDefectFixer {
    final static Pattern BLOCK_PT = Pattern.compile("/\\*[\\w\\W]*?\\*/");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        String code = fileModel.getFileContent();
        //将被注释掉的预处理指令"//#"还原为"#"
        code = code.replaceAll("//#", "#");
        // Holds the containing file's name. It is used both for the ".inc" test and as the file
        // name when the rewritten text is parsed again.
        String extension = fileModel.getAstTranlationUnit().getContainingFilename();
        //跳过.inc结尾的文件,执行后内容怪异
        if (extension.endsWith(".inc")) {
            return new ArrayList<>();
        }
        // Parsing the rewritten string rather than reusing the file model's tree keeps node
        // positions consistent with the text that removeComment processes.
        IASTTranslationUnit translationUnit = CxxCodeAnalyzer.createTranslationUnitFromString(code, extension);
        String[] codeList = CxxCodeUtils.removeComment(code, translationUnit, "/|/");
        Integer codeSize = codeList.length;
        // Array index i is reported as line i + 1, so index 0 stands for the first line. A line
        // containing the pattern more than once still gives a single report.
        for (int i = 0; i < codeSize; i++) {
            String lineCode = codeList[i];
            String lineCodeTrim = lineCode.trim();
            if (lineCodeTrim.contains("*/|/")) {
                saveDefectInstance(i + 1, this.getFixerInfo().getDescription());
            }
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the FixerInfo once and caches it; its description is also the message for every
        // finding.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_END_OF_COMMENT_NOT_WITHIN_COMMENT;
            info.description = "apparent end of C-style comment ignored.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
