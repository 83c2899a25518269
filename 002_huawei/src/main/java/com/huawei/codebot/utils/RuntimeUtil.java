/*
 * Runs external commands and returns their output lines. The array overload and
 * executeProcessBuilderCommand start the process themselves and hand its output streams to
 * StreamThread readers. They wait for both the process and the readers before returning. The
 * single-string overloads delegate to LocalCommandExecutor. In the methods that start the process
 * here, a nonzero exit code is only logged and the collected output is still returned.
 */
package com.huawei.codebot.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run external command
 *
 */

public class RuntimeUtil {

    private static final Logger logger = LoggerFactory.getLogger(RuntimeUtil.class);

    public static List<String> execRuntimeCommand(String[] cmds) {

        Runtime run = Runtime.getRuntime();
        List<String> returnStrs = new ArrayList<>();
        try {
            Process process = run.exec(cmds);
            // stdout and stderr are drained on separate threads while waitFor blocks, so the child
            // cannot stall on a full pipe. Only the stdout reader receives returnStrs.
            StreamThread thread1 = new StreamThread(process.getInputStream(), returnStrs);
            StreamThread thread2 = new StreamThread(process.getErrorStream());
            thread1.start();
            thread2.start();
            int exitValue = process.waitFor();
            if(0 != exitValue){
                logger.error("process error");
            }
            // Joining after waitFor ensures the readers have finished before the list is returned.
            thread1.join();
            thread2.join();
        } catch (InterruptedException | IOException e) {
            logger.error("execRuntimeCommand failed.", e);
            // An interrupt restores the interrupt flag and returns an empty list. An IOException
            // falls through and returns whatever had been collected.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                return new ArrayList<>();
            }
        }
        return returnStrs;
    }

    public static List<String> execRuntimeCommand(String cmd) {
        LocalCommandExecutor executor = new LocalCommandExecutor();
        ExecuteResult result = executor.executeCommand(cmd, -1L);
        return result.getExecuteOut();
    }

    public static ExecuteResult execAndGet(String cmd) {
        LocalCommandExecutor executor = new LocalCommandExecutor();
        return executor.executeCommand(cmd, -1L);
    }

    public static List<String> commandFormat(String command) {
        // Splits on single spaces with no quoting. "ls  -l" gives ["ls", "", "-l"], and a quoted
        // argument that contains spaces is broken apart.
        String[] commandSplit = command.split(" ");
        List<String> lcommand = new ArrayList<>();
        for (int i = 0; i < commandSplit.length; i++) {
            lcommand.add(commandSplit[i]);
        }
        return lcommand;
    }

    public static List<String> executeProcessBuilderCommand(List<String> lcommand) {
        List<String> returnStrs = new ArrayList<>();
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(lcommand);
            // stderr is merged into stdout, so one reader thread collects both streams,
            // interleaved.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            logger.info(lcommand.toString());
            StreamThread thread = new StreamThread(process.getInputStream(), returnStrs);
            thread.start();
            int exitValue = process.waitFor();
            if(0 != exitValue){
                logger.error("process error");
            }
            thread.join();
        } catch (InterruptedException | IOException e) {
            logger.error("error in executeProcessBuilderCommand", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                return new ArrayList<>();
            }
        }
        return returnStrs;
    }
}
