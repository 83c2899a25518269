package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Reports files whose count of valid code lines exceeds the limit.
 */
public class MaxCodeLineCheckFixer extends JavaGenericDefectFixer {
    /**
     * Fixed here and not read from options. The comparison is strictly greater, so 500 lines pass
     * and 501 are flagged.
     */
    private static final int MAX_LINE = 500;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        List<String> lines = javaClass.getFileLines();
        // Passes a range from 0 to the number of lines, covering every line of the file.
        int count = JavaCommentUtil.countCodeLines(compilationUnit, lines, 0, lines.size());
        if (count > MAX_LINE) {
            DefectInstance instance = createADummyDefectInstance(1, 1);
            instance.setMessage("The Valid lines count of testcase script exceeds " + MAX_LINE + "!");
            saveDefectInstance(instance);
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.MAX_CODE_LINE_CHECK;
            fixerInfo.description = DefectFixerType4Java.MAX_CODE_LINE_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
