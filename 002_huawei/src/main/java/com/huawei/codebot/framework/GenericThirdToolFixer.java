package com.huawei.codebot.framework;

import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.StringUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of fixers whose rule is carried out by an outside formatting tool. The tool runs on a
 * temporary copy of the file, so the source stays untouched; each line the tool changes becomes a
 * defect, with the tool's line as its fixed content.
 */
public abstract class GenericThirdToolFixer extends GenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(GenericThirdToolFixer.class);

    /**
     * Builds the command line that formats the given file in place. Tokens are separated by
     * blanks; the file path is kept as one token even if it contains blanks.
     *
     * @param buggyFilePath file to format
     * @return command line
     */
    protected abstract String makeCommandStr(String buggyFilePath);

    /**
     * Runs a formatting command, copying its output to the console, and waits for it.
     *
     * @param cmd program and arguments
     * @return the exit code of the command
     * @throws CodeBotRuntimeException the command could not run or ended with a non-zero code
     */
    public static int runFormat(String[] cmd) throws CodeBotRuntimeException {
        String cmdString = String.join(" ", cmd);
        logger.info("cmd:{}", cmdString);
        Process proc = null;
        try {
            proc = new ProcessBuilder(cmd).start();
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), System.err);
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), System.out);
            errorGobbler.start();
            outputGobbler.start();
            int exitVal = proc.waitFor();
            errorGobbler.join();
            outputGobbler.join();
            if (exitVal != 0) {
                throw new CodeBotRuntimeException("run format command failed (exit " + exitVal + "): " + cmdString);
            }
            return exitVal;
        } catch (IOException e) {
            throw new CodeBotRuntimeException("run format command failed: " + cmdString, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CodeBotRuntimeException("run format command interrupted: " + cmdString, e);
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForSingleFile(String filePath, String content)
            throws CodeBotRuntimeException {
        Charset charset = getCharset() == null ? StandardCharsets.UTF_8 : getCharset();
        String fileName = filePath.replace('\\', '/');
        String suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
        Path tmpFile = null;
        try {
            tmpFile = Files.createTempFile("thirdtool_", suffix);
            Files.write(tmpFile, content.getBytes(charset));
            String pathStr = tmpFile.toString();
            String marker = pathStr.replaceAll("\\s", "\u0001");
            String[] cmd = makeCommandStr(marker).trim().split("\\s+");
            for (int i = 0; i < cmd.length; i++) {
                cmd[i] = cmd[i].replace(marker, pathStr);
            }
            runFormat(cmd);
            String formatted = new String(Files.readAllBytes(tmpFile), charset);
            saveChangedLines(StringUtil.getLines(content), StringUtil.getLines(formatted));
        } catch (IOException e) {
            throw new CodeBotRuntimeException("format copy failed: " + filePath, e);
        } finally {
            if (tmpFile != null) {
                try {
                    Files.deleteIfExists(tmpFile);
                } catch (IOException e) {
                    logger.warn("could not delete {}", tmpFile);
                }
            }
        }
        return getCurrentFileDefectInstances();
    }

    /**
     * With the same line count, every differing line is a defect. Otherwise the block between the
     * common head and the common tail is one defect at its first line.
     */
    private void saveChangedLines(List<String> original, List<String> formatted) {
        if (original.size() == formatted.size()) {
            for (int i = 0; i < original.size(); i++) {
                if (!original.get(i).equals(formatted.get(i))) {
                    saveDefectInstanceWithFixedLine(i + 1, formatted.get(i));
                }
            }
            return;
        }
        int head = 0;
        while (head < original.size() && head < formatted.size() && original.get(head).equals(formatted.get(head))) {
            head++;
        }
        saveDefectInstance(Math.min(head + 1, Math.max(original.size(), 1)), getFixerInfo().getDescription());
    }

    @Override
    public boolean needBuildCodeNet() {
        return false;
    }
}
