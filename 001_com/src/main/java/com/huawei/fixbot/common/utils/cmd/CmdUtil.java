/*
 * Runs a command line through "cmd /C" on WIN32 or "/bin/sh -c" otherwise, and returns its
 * standard output as a string, treating any standard-error output as failure. The one-argument
 * excute picks the OS from the os.name property and delegates to the two-argument form.
 * addExecutablePermission builds a quoted chmod on top of it and logs failures instead of
 * throwing. The nested OS enum converts between lowercase names and constants.
 */
package com.huawei.fixbot.common.utils.cmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 执行shell命令工具
 */
public class CmdUtil {
    private static final Logger LOGGER = LogManager.getLogger(CmdUtil.class);
    private static final String LINE_SEPERATOR = "\n";

    /**
     * Returns the stdout lines joined by "\n", or an empty Optional when stderr produced at least
     * one line; the exit status is not consulted. IOException from starting the process and
     * InterruptedException from join or waitFor propagate to the caller.
     */
    public static Optional<String> excute(OS os, String cmd) throws IOException, InterruptedException {
        long beginTime = System.currentTimeMillis();
        String [] commands;
        switch (os){
            case WIN32 : commands = new String[]{"cmd", "/C", cmd}; break;
            // LINUX and OTHER both land here, so anything but WIN32 goes through sh.
            default : commands = new String[]{"/bin/sh", "-c", cmd};
        }
        LOGGER.info("begin to execute cmd: {} os: {}", StringUtils.join(commands, " "), os);
        Process process = Runtime.getRuntime().exec(commands);
        try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)); BufferedReader errorBufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            boolean isError = false;
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            // Filled by the reader thread and read here only after join, so every stderr line has
            // been collected before the loop below.
            List<String> errorLines = Collections.synchronizedList(new ArrayList<>());
            // Draining stderr on its own thread while this thread reads stdout keeps either pipe
            // from filling and stalling the child process.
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
            while((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append(LINE_SEPERATOR);
                LOGGER.info(line);
            }
            errorReader.join();
            // any stderr output marks the run as failed
            for (String errorLine : errorLines) {
                line = errorLine;
                isError = true;
                stringBuilder = new StringBuilder();
                stringBuilder.append(line).append(LINE_SEPERATOR);
                LOGGER.warn(line);
            }
            // Called after both streams reached end of file; the readers are closed by the
            // try-with-resources once the method returns.
            process.waitFor();
            LOGGER.info("Time taken to execute commands:{} ms",
                    System.currentTimeMillis() - beginTime);
            // Drops the trailing newline: lines "a" and "b" build "a\nb\n", which becomes "a\nb";
            // no output gives "".
            String result = stringBuilder.length() == 0 ? stringBuilder.toString() : stringBuilder.substring(0, stringBuilder.length() - 1);
            if (isError) {
                return Optional.empty();
            }
            return Optional.of(result);
        }
    }

    public static Optional<String> excute(String cmd) throws IOException, InterruptedException {
        OS os = OS.LINUX;
        if (isWindows()) {
            os = OS.WIN32;
        }
        return excute(os, cmd);
    }

    public static void addExecutablePermission(String path) {
        // single-quote the path so the shell takes it literally
        String cmd = "chmod +x '" + String.valueOf(path).replace("'", "'\\''") + "'";
        try {
            // Always goes through sh, whatever the platform; an empty result here means chmod
            // wrote to stderr.
            if (!CmdUtil.excute(OS.LINUX, cmd).isPresent()) {
                LOGGER.error("cmd {} reported an error", cmd);
            }
        } catch (IOException e) {
            LOGGER.error("error happened while executing  cmd {}", cmd, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error("error happened while executing  cmd {}", cmd, e);
        }
    }

    public static boolean isWindows() {
        // Locale.ROOT keeps the lowercasing independent of the default locale, and any name
        // containing "win" counts.
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
    }


    public enum OS {
        LINUX("linux"), WIN32("win32"), OTHER("other");
        private String osStr;
        OS(String osStr) {
            this.osStr = osStr;
        }

        /**
         * parse to os instance
         * @param osStr osStr
         * @return instance
         */
        public static OS parse(@Nonnull String osStr) {
            // Trims and ignores case; any other text, including an empty string, maps to OTHER.
            if(osStr.trim().equalsIgnoreCase("linux")) {
                return LINUX;
            } else if(osStr.trim().equalsIgnoreCase("win32")) {
                return WIN32;
            }
            return OTHER;
        }

        @Override
        public String toString() {
            // Gives the lowercase name, such as "win32", rather than the constant name.
            return this.osStr;
        }

        public String getOsStr() {
            return osStr;
        }
    }
}
