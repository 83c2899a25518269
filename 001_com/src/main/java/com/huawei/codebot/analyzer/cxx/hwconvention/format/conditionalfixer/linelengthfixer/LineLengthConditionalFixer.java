/*
 * Flags source lines longer than a configurable column limit (120 by default) and, in one-click
 * mode, passes the found defects to LineLengthFixedCodeGenerator to build fixed instances. The
 * limit is a static field shared by every instance. It is read when the class loads and read again
 * at the start of each detection, each time with the current value as the fallback. Detection
 * walks the file text line by line, skips exempt lines, and saves each long line with its 1-based
 * number and the column of its first non-space character.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.linelengthfixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每行代码长度不超过配置的列数（缺省120列）
 */

public class LineLengthConditionalFixer extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(LineLengthConditionalFixer.class);

    private static int lineLengthLimit = 120;

    // 本地有，读本地
    // 本地没有，读全局
    // 全局没有，读缺省
    static {
        lineLengthLimit = CXXRuleOptions.getLocalOrGlobalOptionAsInteger(DefectFixerType4C.C_RULE_ID_LINE_LENGTH.name(), "column_width", lineLengthLimit);
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Read again for each file, so an option set after class loading applies to this
        // detection.
        lineLengthLimit = CXXRuleOptions.getLocalOrGlobalOptionAsInteger(DefectFixerType4C.C_RULE_ID_LINE_LENGTH.name(), "column_width", lineLengthLimit);

        checkCodeLineLength(lineLengthLimit, fileModel);

        // In one-click mode the detected defects become fixed instances; otherwise they are
        // returned as found.
        if (getArguments().isOneClick()) {
            return new LineLengthFixedCodeGenerator(this).generateFixedDefectInstances();
        }
        return getCurrentFileDefectInstances();
    }

    private void checkCodeLineLength(int lineLengthLimit, CxxFileModel fileModel) {
        String[] codeArr = CodeUtils.getLinesArray(fileModel.getFileContent());
        for (int i = 0; i < codeArr.length; i++) {
            String codeLine = codeArr[i];
            // 跳过构成规则豁免情况的行
            boolean needCheck = needCheck(codeLine);
            if (needCheck) {
                int lineLen = codeLine.length();
                // Length counts characters, so a tab counts as one; with the limit of 120, a
                // 121-character line is reported.
                if (lineLen > lineLengthLimit) {
                    int defectLine = i + 1;
                    int startColumn = getStartColumn(codeLine);
                    try {
                        String defectMsg = String.format(Locale.ROOT,"Current line length is %d characters which is more than %d characters.", lineLen, lineLengthLimit);
                        saveDefectInstance(defectLine, startColumn, defectMsg);
                    } catch (IndexOutOfBoundsException e) {
                        logger.error(e.getMessage());
                    }
                }
            }
        }
    }



    /**
     * Returns the 1-based column of the first non-space character, so "    x" gives 5. Only spaces
     * are skipped, so a tab-indented line gives 1.
     */
    private int getStartColumn(String codeLine) {
        int index = 0;
        while (index < codeLine.length() && codeLine.charAt(index) == ' ') {
            index++;
        }
        return index + 1;
    }

    /**
     * Returns false for exempt lines: lines starting at column one with #ifndef, #endif or
     * #include, line comments ending in an http or https URL, and tags of the form "// $Id: ...
     * #<digits> $".
     */
    private boolean needCheck(String codeLine) {
        boolean isHeaderGuard = false;
        boolean isUrl = false;
        boolean isInclude = false;
        boolean isId = false;
        // 头文件保护符豁免
        if (codeLine.startsWith("#ifndef") || codeLine.startsWith("#endif")) {
            isHeaderGuard = true;
        }
        // 注释中所带url超过一行长度豁免
        if (codeLine.matches("^\\s*//.*http(s?)://\\S*$")) {
            isUrl = true;
        }
        // #include "really_long_file_name.h"豁免
        if (codeLine.startsWith("#include")) {
            isInclude = true;
        }
        // Id标签豁免
        if (codeLine.matches("^// \\$Id:.*#[0-9]+ \\$$")) {
            isId = true;
        }
        if (!isHeaderGuard && !isUrl && !isInclude && !isId) {
            return true;
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The description is built once and cached, so it shows the limit in effect at the first
        // call.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_LINE_LENGTH;
            info.description = String.format(Locale.ROOT,"Ensure that each line is no more than %d characters in length.", lineLengthLimit);
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
