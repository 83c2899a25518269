/*
 * Finds lines whose leading whitespace differs from what astyle produces with tab indentation, and
 * records each one as a defect that carries the corrected line. checkAndFix resolves the formatter
 * path first and then delegates to the inherited flow. detectDefectsForFileModel copies the source
 * to a _tmp_ sibling, runs astyle on the copy, and compares the two files line by line. It then
 * deletes the copy and its .orig backup. Only the indentation comes from the formatted copy; the
 * rest of each line is kept exactly as in the source.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.indentusingtab;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.PathUtil;
import com.huawei.codebot.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class IndentUsingTabFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(IndentUsingTabFixer.class);
    private Path formatBinaryPath;

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.INDENT_USING_TAB;
            info.description = "kernel风格类修复: 使用Tab进行缩进";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        String sourcePath = fileModel.filePath;
        // Inserts _tmp_ before the last dot, so /src/a.c becomes /src/a_tmp_.c.
        String targetFilePath = sourcePath.substring(0, sourcePath.lastIndexOf(".")) + "_tmp_" +
                sourcePath.substring(sourcePath.lastIndexOf("."));
        try {
            Files.copy(Paths.get(sourcePath), Paths.get(targetFilePath), StandardCopyOption.REPLACE_EXISTING);
            callKernelFormater(targetFilePath);
            replaceIndentWithTab(sourcePath, targetFilePath);
            Files.deleteIfExists(Paths.get(targetFilePath));
            Files.deleteIfExists(Paths.get(targetFilePath + ".orig"));
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        // Returns the inherited defect list for the current file.
        return this.getCurrentFileDefectInstances();
    }

    private void callKernelFormater(String targetFilePath) {
        try {
            List<String> cmd = new LinkedList<>();
            cmd.add(formatBinaryPath.toString());
            // force-tab=8 makes astyle indent with tabs and count a tab as 8 columns.
            cmd.add("--indent=force-tab=8");
            cmd.add(targetFilePath);
            execCmd(cmd);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    private void replaceIndentWithTab(String sourcePath, String targetFilePath) throws IOException {
        List<String> sourceFileList = FileUtils.getFileLines(sourcePath);
        List<String> tmpFileList = FileUtils.getFileLines(targetFilePath);
        //文件行数不对应直接返回
        if (sourceFileList.size() != tmpFileList.size()) {
            return;
        }
        // Lines are compared by position, which relies on astyle changing only whitespace and
        // keeping the line count.
        int fileSize = sourceFileList.size();
        for (int i = 0; i < fileSize; i++) {
            String sourceLine = sourceFileList.get(i);
            String tmpLine = tmpFileList.get(i);
            String sourceLineIndent = getLineIndentStr(sourceLine);
            String tmpLineIndent = getLineIndentStr(tmpLine);
            if (!sourceLineIndent.equals(tmpLineIndent)) {
                // Example: source "    x = 1;" and copy "\tx = 1;" give indents "    " and "\t",
                // so the fixed line is "\tx = 1;".
                String fixedLine = tmpLineIndent + sourceLine.substring(sourceLineIndent.length());
                // Defect line numbers are 1-based, hence i + 1.
                saveDefectInstanceWithFixedLine(i + 1, fixedLine);
            }
        }
    }

    /**
     * Collects leading tabs and spaces up to the first other character; a line of only blanks
     * returns the whole line.
     */
    private String getLineIndentStr(String lineCode) {
        char[] lineCodeCharArr = lineCode.toCharArray();
        StringBuilder indentSB = new StringBuilder("");
        for (int i = 0; i < lineCodeCharArr.length; i++) {
            char currentChar = lineCodeCharArr[i];
            if (!(currentChar == '\t' || currentChar == ' ')) {
                break;
            }
            indentSB.append(currentChar);
        }
        return indentSB.toString();
    }

    /**
     * 执行具体修复命令
     *
     * @param invocation 命令行参数
     * @throws Exception 进程启动失败时抛出
     */
    protected void execCmd(List<String> invocation) throws Exception {
        // Passing an argument array means no shell parses the command, so each list entry reaches
        // the process as one argument.
        String[] cmd = new String[invocation.size()];
        cmd = invocation.toArray(cmd);
        logger.info(String.join(" ", cmd));
        Process process = Runtime.getRuntime().exec(cmd);
        if (process == null) {
            Exception e = new Exception("Fail to run IndentUsingTab");
            throw e;
        }
        String line;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            try (BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                // stderr is drained on its own thread while stdout is read, and only then is the
                // process awaited.
                Thread errorReader = new Thread(() -> {
                    try {
                        String errorLine;
                        while ((errorLine = error.readLine()) != null) {
                            logger.error(errorLine);
                        }
                    } catch (IOException e) {
                        logger.error("read error stream failed.");
                    }
                });
                // Reading both pipes at once stops the child from stalling on a full stderr buffer
                // while this thread blocks on stdout.
                errorReader.start();
                while ((line = in.readLine()) != null) {
                    logger.info(line);
                }
                // Joining before waitFor makes sure every stderr line is logged before the process
                // is awaited and destroyed.
                errorReader.join();

                process.waitFor();
                process.destroy();
            } catch (IOException e) {
                logger.error("read input stream failed.");
            }
        } catch (IOException e) {
            logger.error("read error stream failed.");
        }
    }

    @Override
    public void checkAndFix(FixBotArguments args, List<String> allFileList) throws CodeBotRuntimeException {
        // Resolves the formatter path before delegating, because callKernelFormater reads it.
        formatBinaryPath = PathUtil.initFormatBinaryPath4CheckStyle(args.getFixbotDir());
        super.checkAndFix(args, allFileList);
    }
}
