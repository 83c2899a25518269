package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;

/**
 * Java one-click format by the JDT formatter: a file whose formatted text differs gets one defect
 * at the first changed line, fixed by the whole formatted text. With a code range only its first
 * range is formatted.
 */
public class JavaJdtOneClickFormatFixer extends JavaOneClickFormatFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) {
        String content = javaClass.getFileContent();
        List<String> lines = javaClass.getFileLines();
        List<List<Integer>> codeRange = getArguments() == null ? null : getArguments().getCodeRange();
        String formatted = codeRange == null || codeRange.isEmpty()
                ? JavaCodeAnalyzer.reformat(content, 1, lines.size())
                : JavaCodeAnalyzer.reformat(content, codeRange.get(0).get(0), codeRange.get(0).get(1));
        if (formatted.equals(content)) {
            return getCurrentFileDefectInstances();
        }
        List<String> formattedLines = StringUtil.getLines(formatted);
        int line = 0;
        while (line < lines.size() && line < formattedLines.size() && lines.get(line).equals(formattedLines.get(line))) {
            line++;
        }
        DefectInstance defect = createADummyDefectInstance(line + 1, 1);
        JavaCodeUtils.updateRangeLine(defect, 1, lines.size(), formatted);
        saveDefectInstance(defect);
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // the fix, the whole formatted text, is attached when the defect is found
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4Java.NEW_JAVA_ONECLICK_FORMAT;
            info.description = DefectFixerType4Java.NEW_JAVA_ONECLICK_FORMAT.getDescription();
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
