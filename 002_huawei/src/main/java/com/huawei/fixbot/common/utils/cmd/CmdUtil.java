/*
 * Runs one command string through "cmd /C" on WIN32 or "/bin/sh -c" otherwise, and captures its
 * output. A separate thread drains stderr while the calling thread reads stdout, so neither pipe
 * can fill up and stall the child. Any stderr line makes the result empty. Otherwise the result is
 * the stdout lines joined by "\n" with no trailing newline. addExecutablePermission builds a
 * single-quoted chmod command on top of excute and only logs failures.
 */
package com.huawei.fixbot.common.utils.cmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CmdUtil {
    private static final Logger LOGGER = LogManager.getLogger(CmdUtil.class);
    private static final String LINE_SEPERATOR = "\n";

    public enum OS {
        LINUX("linux"), WIN32("win32"), OTHER("other");

        private String osStr;

        private OS(String osStr) {
            this.osStr = osStr;
        }

        /**
         * 返回系统
         *
         * @return
         */
        public static OS parse(@Nonnull String osStr) {

            // The input is trimmed and compared case-insensitively, so "  Linux " gives LINUX,
            // while any other text, such as "win64", gives OTHER.
            if (osStr.trim().equalsIgnoreCase("linux")) {
                return LINUX;
            }

            if (osStr.trim().equalsIgnoreCase("win32")) {
                return WIN32;
            }
            return OTHER;

        }

        @Override
        public String toString() {
            return osStr;
        }

        public String getOsStr() {

            return osStr;
        }
    }

    /**
     * 执行cmd命令用于检测文件
     *
     * @param os
     * @param cmd
     * @return
     */
    public static Optional<String> excute(OS os, String cmd) throws IOException, InterruptedException {
        LOGGER.info("begin to execute cmd: {}", cmd);
        long beginTime = System.currentTimeMillis();
        String[] commands;

        switch (os) {
            case WIN32:
                commands = new String[]{"cmd", "/C", cmd};
                break;
            case LINUX:
            // OTHER falls through to the same /bin/sh invocation as LINUX.
            default:
                commands = new String[]{"/bin/sh", "-c", cmd};
                break;
        }

        Process process = Runtime.getRuntime().exec(commands);

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
             BufferedReader errorBufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            boolean isError = false;
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            List<String> errorLines = Collections.synchronizedList(new ArrayList<>());
            // Stderr is read concurrently because reading the two streams one after the other
            // could block if the child fills the unread pipe first.
            Thread errorReader = new Thread(() -> {
                try {
                    String errorLine;
                    while ((errorLine = errorBufferedReader.readLine()) != null) {
                        errorLines.add(errorLine);
                    }
                } catch (IOException e) {
                    LOGGER.warn("error happened while reading stderr", e);
                }
            });
            errorReader.start();
            // standard output
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append(LINE_SEPERATOR);
                LOGGER.info(line);
            }
            // The join must finish before errorLines is iterated, so that every stderr line has
            // been collected.
            errorReader.join();
            // error msg
            for (String errorLine : errorLines) {
                line = errorLine;
                isError = true;
                // Each stderr line replaces the builder, but on this path the method returns
                // empty, so the builder content is not used.
                stringBuilder = new StringBuilder();
                stringBuilder.append(line).append(LINE_SEPERATOR);
                LOGGER.warn(line);
            }
            // The exit status is not inspected; success depends only on whether anything was
            // written to stderr.
            process.waitFor();
            LOGGER.info("Time taken to execute commands:{} ms", System.currentTimeMillis() - beginTime);
            // This drops the final "\n", so output "a\nb\n" becomes "a\nb"; empty output stays "".
            String result = stringBuilder.length() == 0 ? stringBuilder.toString() : stringBuilder.substring(0, stringBuilder.length() - 1);
            if (isError) {
                return Optional.empty();
            }
            return Optional.of(result);

        }

    }

    /**
     * 给指定的文件赋予执行权限，仅在linux环境中可用
     *
     * @param path
     */
    public static void addExecutablePermission(String path) {
        // quote the path so the shell treats it as a single literal argument
        String quotedPath = path == null ? null : "'" + path.replace("'", "'\\''") + "'";
        // The quoting turns a'b into 'a'\''b', which the shell reads as the single word a'b. A
        // null path is concatenated as the text "null".
        String cmd = "chmod +x " + quotedPath;
        try {
            // An empty Optional here means the chmod wrote to stderr.
            if (!CmdUtil.excute(CmdUtil.OS.LINUX, cmd).isPresent()) {
                LOGGER.error("cmd {} reported an error", cmd);
            }
        } catch (IOException e) {
            LOGGER.error("error happened while executing  cmd {}", cmd, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            LOGGER.error("error happened while executing  cmd {}", cmd, e);
        }
    }

}
