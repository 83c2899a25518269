/*
 * Runs an external formatter jar as a column-width fixer for C/C++ sources. The constructor reads
 * the "ColumnLimit" setting from the shared ColumnLimitConfig and parses it as an integer.
 * makeCommandStr then builds a command line that runs the jar's format subcommand with the
 * COLUMNLIMIT rule, that limit and the target file. The SARIF-writing hook is overridden with an
 * empty body, so this fixer writes no results through it.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.columnlimit;

import com.huawei.codebot.analyzer.cxx.CxxGenericThirdToolFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotParseArgumentException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.utils.PathUtil;
import com.contrastsecurity.sarif.Result;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 行宽修复
 */
@Deprecated
public class ColumnLimitFixer extends CxxGenericThirdToolFixer {
    private static final Logger logger = LoggerFactory.getLogger(ColumnLimitFixer.class);

    private int columnLimit;

    public ColumnLimitFixer() throws CodeBotRuntimeException {
        // A missing key gives "120" from the config. A non-numeric value such as "12a" becomes a
        // CodeBotParseArgumentException that carries the raw text.
        final String jsonValue = ColumnLimitConfig.get().getJsonValue("ColumnLimit");
        try {
            this.columnLimit = Integer.parseInt(jsonValue);
        } catch (NumberFormatException e) {
            throw new CodeBotParseArgumentException("error in parseInt ColumnLimit", jsonValue, e);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily on first use and reused on later calls.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.COLUMN_LIMIT;
            fixerInfo.description = "Kernel风格：行宽要求";
        }
        return fixerInfo;
    }

    @Override
    protected void writeSarifResultsToJsonWithEngineName(List<Result> list) {}

    @Override
    protected String makeCommandStr(String buggyFilePath) {
        final String ruleName = "COLUMNLIMIT";
        // The jar is resolved under the user fix-bot base directory derived from the arguments'
        // fixbot directory.
        Path jarPath = Paths.get(PathUtil.getUserFixBotBaseDirectory(getArguments().getFixbotDir()), "codestyle-format.jar");
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(" ").append("java").append(" ").append("-jar").append(" ");
        stringBuffer.append(jarPath.toString()).append(" ").append("format").append(" ");
        stringBuffer.append(" ").append("-t").append(" ").append(ruleName).append(" ");
        stringBuffer.append("-cl").append(" ").append(String.valueOf(this.columnLimit)).append(" ");
        stringBuffer.append("-f").append(" ").append(buggyFilePath);
        return stringBuffer.toString();
    }
}
