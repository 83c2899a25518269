/*
 * Builds the command line that runs the bundled codestyle-format jar with the INDENTCASE rule on
 * one file. The -icl flag comes from IndentCaseLabelsConfig, read once when the fixer is
 * constructed. makeCommandStr is the override that supplies this command for a given file path.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.indentcaselabels;

import com.huawei.codebot.analyzer.cxx.CxxGenericThirdToolFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.utils.PathUtil;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class IndentCaseLabelsFixer extends CxxGenericThirdToolFixer {

    private static final Logger logger = LoggerFactory.getLogger(IndentCaseLabelsFixer.class);

    String indentCaseLabels;

    public IndentCaseLabelsFixer() throws CodeBotRuntimeException {
        // Fixed at construction, so a later config change does not reach an existing fixer.
        indentCaseLabels = IndentCaseLabelsConfig.get().getJsonValue("IndentCaseLabels");
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first call and then cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.INDENT_CASE_LABELS;
            info.description = "Kernel风格：switch/case对齐缩进";

            fixerInfo = info;
        }

        return fixerInfo;
    }

    /**
     * 构造调用格式化工具jar的命令行
     *
     * @param buggyFilePath 待修复文件路径
     * @return 命令行字符串
     */
    @Override
    protected String makeCommandStr(String buggyFilePath) {
        String ruleName = "INDENTCASE";
        Path jarPath = Paths.get(PathUtil.getUserFixBotBaseDirectory(getArguments().getFixbotDir()),
                "codestyle-format.jar");
        // Example: for /src/a.c this yields " java -jar <base>/codestyle-format.jar format  -t
        // INDENTCASE -icl true -f /src/a.c", with a leading space and two spaces before -t.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(" java -jar ");
        stringBuffer.append(jarPath.toString());
        stringBuffer.append(" format ");
        stringBuffer.append(" -t ");
        stringBuffer.append(ruleName);
        stringBuffer.append(" -icl ");
        stringBuffer.append(indentCaseLabels);
        stringBuffer.append(" -f ");
        stringBuffer.append(buggyFilePath);
        return stringBuffer.toString();
    }
}
