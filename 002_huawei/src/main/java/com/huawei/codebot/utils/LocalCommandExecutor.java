package com.huawei.codebot.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a command line through the system shell ("sh -c" or "cmd /c") and collects its exit code,
 * output lines and error lines.
 */
public class LocalCommandExecutor {
    private static final Logger logger = LoggerFactory.getLogger(LocalCommandExecutor.class);

    /**
     * exit code reported when the command could not be started, was interrupted or timed out
     */
    private static final int FAILED_EXIT_CODE = -1;

    /**
     * Runs the command and waits for it.
     *
     * @param command command line
     * @param timeout longest wait in milliseconds; 0 or less waits until the command ends. A
     *                command still running then is killed.
     * @return exit code, output and error lines
     */
    public ExecuteResult executeCommand(String command, long timeout) {
        String[] shellCommand = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                ? new String[] {"cmd", "/c", command}
                : new String[] {"/bin/sh", "-c", command};
        Process process;
        try {
            process = new ProcessBuilder(shellCommand).start();
        } catch (IOException e) {
            logger.error("failed to start command: {}", command, e);
            return new ExecuteResult(FAILED_EXIT_CODE, new ArrayList<>(), new ArrayList<>());
        }
        StreamGobbler outGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT");
        StreamGobbler errGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
        outGobbler.start();
        errGobbler.start();
        int exitCode;
        try {
            if (timeout > 0) {
                if (process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                    exitCode = process.exitValue();
                } else {
                    logger.error("command timed out after {} ms: {}", timeout, command);
                    process.destroyForcibly();
                    exitCode = FAILED_EXIT_CODE;
                }
            } else {
                exitCode = process.waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            exitCode = FAILED_EXIT_CODE;
        }
        return new ExecuteResult(exitCode, outGobbler.getContent(), errGobbler.getContent());
    }
}
