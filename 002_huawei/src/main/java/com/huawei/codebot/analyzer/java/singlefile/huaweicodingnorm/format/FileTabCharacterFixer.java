/*
 * Flags and fixes lines whose leading whitespace contains a tab. Detection scans the parsed file's
 * lines and records one defect per such line, numbered from 1. generateFixCode rereads that line
 * from the current file lines and replaces each tab in its indent with the indent unit taken from
 * JavaCodeUtils.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;

/**
 * Check whether the current line uses tabs for indentation and fix automatically.
 */
public class FileTabCharacterFixer extends JavaGenericDefectFixer {
    /**
     * Each indent tab is replaced by one copy of this unit.
     */
    private static final String REPLACE_SPACE = JavaCodeUtils.getIndentUnit();

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        List<String> fileLines = javaClass.getFileLines();
        for (int index = 0; index < fileLines.size(); index++) {
            String line = fileLines.get(index);
            // Only the indent is searched, so tabs between tokens or inside string literals are
            // not flagged.
            int tabPosition = StringUtil.getIndent(line).indexOf('\t');
            if (tabPosition != -1) {
                saveDefectInstance(index + 1, getFixerInfo().getDescription());
            }
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        int bugLine = defectInstance.getMainBuggyLineNumber();
        String line = this.getCurrentFileLines().get(bugLine - 1);
        // Only tabs in the leading whitespace are replaced; tabs after the indent are kept.
        String indent = StringUtil.getIndent(line);
        // For example "\t\tint x;" becomes two indent units followed by "int x;".
        final String fixedLine = indent.replace("\t", REPLACE_SPACE) + line.substring(indent.length());
        JavaCodeUtils.updateLine(defectInstance, bugLine, fixedLine);
        defectInstance.setFixDesc("Convert '\\t' to space");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FILE_TAB_CHARACTER;
            fixerInfo.description = DefectFixerType4Java.FILE_TAB_CHARACTER.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
