package com.huawei.fixbot.codecheckcdt;

import com.huawei.codebot.dispatcher.entry.CodeCheckIDE4Cxx;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.codecheckcdt.cmd.CodeCheckCmdArg;
import com.huawei.fixbot.common.exception.FixBotInitializeException;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CodeCheckService
 *
 */
public class CodeCheckService {
    private static final Logger LOGGER = LogManager.getLogger(CodeCheckService.class);
    private static final String BLANK = " ";
    private static final String JAVA_HOME = System.getProperty("java.home");
    private static final String JAR_PATH;
    private static final String MAIN_CLASS = "com.huawei.codebot.dispatcher.entry.CodeCheckIDE4Cxx";

    static {
        // JAR_PATH becomes the classpath of the child JVM: the class path of this JVM, which holds the
        // engine and its dependencies whether it runs from one jar or from its classes and lib folder.
        JAR_PATH = System.getProperty("java.class.path");
        LOGGER.info("set:{} JAVA_HOME:{},{}JAR_PATH:{}", System.lineSeparator(), JAVA_HOME, System.lineSeparator(),
            JAR_PATH);
    }

    private static Optional<List<String>> getCmd(List<String> checkArgs) {
        // With no arguments no process is started, and the caller returns an empty result.
        if (checkArgs.isEmpty()) {
            LOGGER.warn("no rules specified");
            return Optional.empty();
        }
        List<String> command = new ArrayList<>();
        // The child runs on the same Java installation as this process.
        command.add(JAVA_HOME + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(JAR_PATH);
        command.add(MAIN_CLASS);
        command.addAll(checkArgs);
        LOGGER.debug("cmd:{}", String.join(BLANK, command));
        return Optional.of(command);
    }

    /**
     * checkFile
     *
     * @param codeCheckCmdArg  codeCheckCmdArg
     * @return SarifSchema210
     * @throws FixBotInitializeException FixBotInitializeException
     * @throws CodeBotException CodeBotException
     */
    public static SarifSchema210 checkFile(CodeCheckCmdArg codeCheckCmdArg)
        throws FixBotInitializeException, CodeBotException {
        // Runs the checker inside this JVM. checkFileWithCmd runs the same entry class in a
        // separate JVM.
        String[] args = codeCheckCmdArg.toCmdArgs().toArray(new String[0]);
        return CodeCheckIDE4Cxx.doSarifFormatCheck(args);
    }

    /**
     * checkFileWithCmd
     *
     * @param os  os
     * @param codeCheckCmdArg  codeCheckCmdArg
     * @return SarifSchema210
     * @throws FixBotInitializeException FixBotInitializeException
     * @throws IOException IOException
     * @throws InterruptedException InterruptedException
     */
    public static SarifSchema210 checkFileWithCmd(CmdUtil.OS os, CodeCheckCmdArg codeCheckCmdArg)
        throws IOException, InterruptedException, FixBotInitializeException {
        Optional<List<String>> cmd = getCmd(codeCheckCmdArg.toCmdArgs());
        if (cmd.isEmpty()) {
            return new SarifSchema210();
        }
        // stderr is merged into stdout and both are discarded. The child never blocks on a full
        // pipe, but its messages are lost. The only result is the file at outputPath.
        Process process = new ProcessBuilder(cmd.get())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start();
        // Waits without a timeout. A non-zero exit code is reported as an error. The output file is
        // read only after the child has ended.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("code check process exited with code " + exitCode);
        }
        SarifSchema210 result = GsonUtil.getGson()
            .fromJson(FileUtil.getFileContent(codeCheckCmdArg.getOutputPath()), SarifSchema210.class);
        if (result == null) {
            throw new IOException("code check process produced no output");
        }
        return result;
    }
}
