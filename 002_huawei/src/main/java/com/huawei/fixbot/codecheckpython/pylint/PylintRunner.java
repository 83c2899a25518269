/*
 * Runs Python checks through one long-lived streamer process rather than starting Python for each
 * file. A check writes the file path as one line to the process's stdin and reads stdout lines
 * until a success or error marker. It then hands the collected text to the inherited parse to
 * build code actions. setConfiguration rebuilds the enabled checker ids and their rule-id map and
 * clears isPylintStarted, so the next check restarts the process with the new -e list. Writes,
 * reads and restarts of the shared streams all happen under the PylintRunner class lock.
 */
package com.huawei.fixbot.codecheckpython.pylint;

import com.huawei.fixbot.common.Command;
import com.huawei.fixbot.common.Runner;
import com.huawei.fixbot.common.rules.jsonbean.Checker;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.rules.jsonbean.Rule;
import com.huawei.fixbot.common.utils.LspUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;

/**
 * Pylint run tool
 */
public class PylintRunner extends Runner<List<CodeAction>> {
    private static final Logger LOGGER = LogManager.getLogger(PylintRunner.class);

    private Process codeCheckProcess;
    private OutputStream processOutputStream;
    private BufferedReader processBufferedReader;

    private static volatile PylintRunner instance;

    /**
     * Checker ids for the -e flag. PylintCommand keeps this same list object, and setConfiguration
     * clears and refills it in place.
     */
    private final List<String> activityRuleIds = new ArrayList<>();

    /**
     * False until a process has started and again after setConfiguration; getCodeActions starts
     * the process lazily while it is false.
     */
    private volatile boolean isPylintStarted = false;

    /**
     * Private constructor for singleton
     */
    private PylintRunner() {}

    /**
     * get PylintRunner instance
     *
     * @return PylintRunner instance
     */
    public static synchronized PylintRunner getInstance() {
        if (instance == null) {
            instance = new PylintRunner();
        }
        return instance;
    }

    /**
     * Run the program and convert the execution result into a code action list
     *
     * @return quickFix list
     */
    @Override
    public List<CodeAction> run() {
        String path = URI.create(uri).getPath();
        String filePath = new File(path).getPath();
        return getCodeActions(new PylintCommand(filePath, activityRuleIds), filePath);
    }

    /**
     * reset pylint process
     */
    public void resetPylintProcess() {
        // Built without a file path: one process serves every file and receives paths later on
        // stdin.
        Command command = new PylintCommand(activityRuleIds);
        try {
            // The previous process and its streams are shut down before a new one is started.
            release();
            Process process = Runtime.getRuntime().exec(command.generate());
            setCodeCheckProcess(process);
            drainErrorStream(process);
            setProcessOutputStream(process.getOutputStream());
            setProcessBufferedReader(
                new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)));
            // Set only after all streams are wired. If exec throws, it stays false, so the next
            // check tries again.
            isPylintStarted = true;
        } catch (IOException exception) {
            LOGGER.error("reset python code check process failed.");
        }
    }

    /**
     * release python code check process
     */
    public void release() {
        // The stdin stream is closed first, and the finally still destroys the process and closes
        // the reader if that close throws. The fields keep their old values afterwards.
        try {
            if (codeCheckProcess != null) {
                try {
                    processOutputStream.close();
                } finally {
                    codeCheckProcess.destroy();
                    processBufferedReader.close();
                }
            }
        } catch (IOException e) {
            LOGGER.error(LspUtil.formatOutput("release python code check process failed."));
        }
    }

    /**
     * Final method to obtain Solution of execution result
     *
     * @param command The program execution command
     * @param uri the uri
     * @return quickFix list
     */
    @Override
    protected List<CodeAction> getCodeActions(Command command, String uri) {
        // Stays empty on an error reply or an I/O failure, so callers get an empty list rather
        // than null.
        List<CodeAction> codeActions = new ArrayList<>();
        try {
            Pair<State, String> result = null;
            // The request write and its matching read happen under one lock, so concurrent checks
            // cannot take each other's replies from the shared streams.
            synchronized (PylintRunner.class) {
                if (!isPylintStarted) {
                    resetPylintProcess();
                }
                // Reached when the restart above failed; the IOException goes to the catch below,
                // which tries one more restart.
                if (processOutputStream == null) {
                    throw new IOException("python code check process is not started.");
                }
                // A request is the path plus a newline in UTF-8. The flush pushes it to the
                // process; without it the bytes could stay buffered while read waits.
                processOutputStream.write((uri + "\n").getBytes(StandardCharsets.UTF_8));
                processOutputStream.flush();
                result = read(processBufferedReader);
            }
            // result is set here, because read returns a pair on every path.
            switch (result.left) {
                case SUCCESS:
                    // parse receives the inherited cacheUri, not the path written above.
                    codeActions = parse(result.right, command, cacheUri);
                    break;
                case ERROR:
                    LOGGER.error("error occurred while execute code check. \nfile:[{}]\n error message:{}",
                        uri, result.right);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            LOGGER.error("error occurred while execute code check.file:{}", uri, e);
            synchronized (PylintRunner.class) {
                // Any failed write or read restarts the process, so the next check does not read a
                // half-consumed reply.
                resetPylintProcess();
            }
        }
        return codeActions;
    }

    /**
     * set configuration, calculate activated rules
     *
     * @param jsonConfiguration jsonConfiguration
     */
    @Override
    public void setConfiguration(JsonConfiguration jsonConfiguration) {
        this.jsonConfiguration = jsonConfiguration;
        // Both collections are emptied first; otherwise ids from the old configuration would stay
        // enabled.
        activityRuleIds.clear();
        checkerRuleIdMap.clear();
        calculateEnabledRules();
        // The running process keeps the rules it was started with: restart it on the next check.
        isPylintStarted = false;
    }

    /**
     * calc activated rules
     */
    public void calculateEnabledRules() {
        if (jsonConfiguration == null) {
            return;
        }
        Rule[] rules = jsonConfiguration.rules;
        if (rules == null || rules.length == 0) {
            return;
        }
        for (Rule rule : rules) {
            // A rule whose enabled is null counts as enabled; only an explicit false skips it.
            if (!Boolean.FALSE.equals(rule.enabled)) {
                Checker[] checkers = rule.checkers;
                if (checkers == null || checkers.length == 0) {
                    continue;
                }
                for (Checker checker : checkers) {
                    // Tool names are compared in lower case, so "PyLint" or "FLAKE8" also match.
                    String tool = checker.tool.toLowerCase(Locale.ROOT);
                    if ("pylint".equals(tool) || "flake8".equals(tool)) {
                        activityRuleIds.add(checker.checker);
                        // If two rules share a checker id, the id is added to the list twice and
                        // the later rule's id wins in the map.
                        checkerRuleIdMap.put(checker.checker, rule.id);
                    }
                }
            }
        }
    }

    /**
     * Reads one reply by joining the lines before a marker with no line breaks. Example: "a", "b",
     * FIX_BOT_SEPARATOR gives (SUCCESS, "ab"). End of stream gives ERROR with what was gathered,
     * and an IOException gives ERROR with its message.
     */
    private Pair<State, String> read(BufferedReader reader) {
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                String line = reader.readLine();
                // end of stream: the pylint process has exited
                if (line == null) {
                    return new Pair<>(State.ERROR, sb.toString());
                }
                if (line.equals(PylintCommand.PYLINT_SEPARATOR)) {
                    return new Pair<>(State.SUCCESS, sb.toString());
                }
                if (line.equals(PylintCommand.PYLINT_ERROR_SEPARATOR)) {
                    return new Pair<>(State.ERROR, sb.toString());
                }
                sb.append(line);
            }
        } catch (IOException e) {
            LOGGER.error("read process data error: {}", e.getMessage());
            return new Pair<>(State.ERROR, e.getMessage());
        }
    }

    public void setCodeCheckProcess(Process codeCheckProcess) {
        this.codeCheckProcess = codeCheckProcess;
    }

    public void setProcessOutputStream(OutputStream processOutputStream) {
        this.processOutputStream = processOutputStream;
    }

    public void setProcessBufferedReader(BufferedReader processBufferedReader) {
        this.processBufferedReader = processBufferedReader;
    }

    /**
     * Holds one read outcome: left is the state, right the collected text.
     */
    static class Pair<S,T> {
        private S left;
        private T right;

        public Pair(S left, T right) {
            this.left = left;
            this.right = right;
        }

        public S getLeft() {
            return left;
        }

        public void setLeft(S left) {
            this.left = left;
        }

        public T getRight() {
            return right;
        }

        public void setRight(T right) {
            this.right = right;
        }
    }

    public enum State {
        SUCCESS, ERROR
    }

}
