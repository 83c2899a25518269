/*
 * Reformats a C/C++ file in place with the astyle binary. The result indents with four spaces,
 * indents switch bodies and preprocessor blocks, and keeps one-line blocks and statements.
 * initParams resolves the binary path, and doFix depends on it when it runs the formatter on the
 * file to fix. deleteTmpFiles removes the temp file and the .orig backup that astyle writes. The
 * SARIF hook tags results with this engine's name.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.indentoffourspaces;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.thirdtoolfixer.ThirdToolBaseFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.utils.OutPutUtil;
import com.huawei.codebot.framework.utils.PathUtil;
import com.contrastsecurity.sarif.Result;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class IndentOfFourSpacesFixer extends ThirdToolBaseFixer {
    private static final Logger logger = LoggerFactory.getLogger(IndentOfFourSpacesFixer.class);
    private String formatBinaryPath;

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.INDENT_OF_FOUR_SPANCES;
            info.description = "通用编程规范C规则2.1/C++规则3.2.1：使用空格进行缩进，每次缩进4个空格";

            fixerInfo = info;
        }

        return fixerInfo;
    }

    @Override
    protected void initParams() {
        // A lower-cased OS name containing "win" (for example "windows 10") selects AStyle, and
        // any other name selects astyle; Locale.ROOT keeps the check independent of the default
        // locale.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String binaryName;
        if (os.contains("win")) {
            binaryName = "AStyle";
        } else {
            binaryName = "astyle";
        }
        formatBinaryPath = PathUtil.initFormatBinaryPath(getArguments().getFixbotDir(), binaryName).toString();
    }

    @Override
    protected void deleteTmpFiles(String tempFilePath, String filePathToFix) {
        // Tries the NIO delete on both paths first. Only if that throws does it fall back to
        // forceDelete, and a second failure is logged, not thrown.
        try {
            Files.deleteIfExists(Paths.get(tempFilePath));
            Files.deleteIfExists(Paths.get(filePathToFix + ".orig"));
        } catch (IOException e) {
            try {
                FileUtils.forceDelete(new File(tempFilePath));
                FileUtils.forceDelete(new File(filePathToFix + ".orig"));
            } catch (IOException e1) {
                logger.error("deleteTmpFiles failed. " + tempFilePath + " or " + filePathToFix, e1);
            }
        }
    }

    @Override
    protected void doFix(String filePathToFix, String tempFilePath) throws CodeBotRuntimeException {
        // Formats filePathToFix itself; tempFilePath is not used here.
        callIndentFormater(filePathToFix);
    }

    private void callIndentFormater(String tmpFilePath) throws CodeBotRuntimeException {
        try {
            List<String> cmd = new LinkedList<>();
            cmd.add(formatBinaryPath);
            cmd.add("--indent=spaces=4");
            cmd.add("--indent-switches");
            cmd.add("--keep-one-line-blocks");
            cmd.add("--keep-one-line-statements");
            cmd.add("--indent-preproc-define");
            cmd.add("--indent-preproc-block");
            cmd.add("--indent-col1-comments");
            // Continuation lines get no extra minimum indent after a conditional, and their
            // continuation indent may reach up to 120 columns.
            cmd.add("--min-conditional-indent=0");
            cmd.add("--max-continuation-indent=120");
            cmd.add("--attach-closing-while");

            // The file path goes last, after all options.
            cmd.add(tmpFilePath);
            execCmd(cmd);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new CodeBotRuntimeException(e);
        }
    }

    @Override
    protected void writeSarifResultsToJsonWithEngineName(List<Result> list) {
        // Tags this fixer's SARIF results with the engine name and version given here.
        OutPutUtil.appendSarifRunToJson(list, "fixbotengine-cxx", "3.6.6.1");
    }

}
