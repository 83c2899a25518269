/*
 * Builds the command line that starts a long-lived Python streamer module inside the venv, and
 * holds the file a check refers to. generate activates the venv through its activate script and
 * runs the streamer module with every message disabled, then re-enabled only for the listed rule
 * ids. It also passes the two marker strings that PylintRunner.read uses to end a reply. The rule
 * id list is stored by reference, so changes made to it later show up in the next generate call.
 */
package com.huawei.fixbot.codecheckpython.pylint;

import com.huawei.fixbot.common.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used to generate and record commands
 */
@Data
public class PylintCommand implements Command {
    private static final Logger LOGGER = LogManager.getLogger(PylintCommand.class);

    public static final String STREAM_PARAMS = "-m";
    public static final String STREAM = "pylint.fix.stream.streamer";
    public static final String PYLINT_DISABLE_RULE_PARAMS = "-d";
    public static final String PYLINT_DISABLE_RULE = "all";
    public static final String PYLINT_ENABLE_RULE_PARAMS = "-e";
    /**
     * PylintRunner.read compares each output line with these two values to end a reply as success
     * or error. The same strings reach the streamer through --separator and --err_separator.
     */
    public static final String PYLINT_SEPARATOR = "FIX_BOT_SEPARATOR";
    public static final String PYLINT_ERROR_SEPARATOR = "FIX_BOT_ERROR_SEPARATOR";

    private static final String PYLINT_SEPARATOR_PARAM = "--separator";
    private static final String PYLINT_ERROR_SEPARATOR_PARAM = "--err_separator";
    private static final String PYLINT_FIX_PARAM = "--fix";

    private String filepath;
    private final List<String> activityRuleIds;

    public PylintCommand(List<String> activityRuleIds) {
        this.activityRuleIds = activityRuleIds;
    }

    public PylintCommand(String filepath, List<String> activityRuleIds) {
        this.filepath = filepath;
        this.activityRuleIds = activityRuleIds;
    }

    /**
     * cmd that activates the venv and starts the pylint streamer
     * with only the activated rules enabled
     *
     * @return active command
     */
    @Override
    public String generate() {
        // The activate script is found in the venv Scripts folder resolved by PythonUtils, so
        // PythonUtils.init must have run first. Otherwise the path begins with "null".
        String activateCommand = PythonUtils.getPythonCommandDir() + File.separator + "activate.bat && ";
        String python = "python";
        List<String> args = new ArrayList<>();
        args.add(activateCommand);
        args.add(python);
        args.add(STREAM_PARAMS);
        args.add(STREAM);
        args.add(PYLINT_DISABLE_RULE_PARAMS);
        args.add(PYLINT_DISABLE_RULE);

        // With no ids the -e flag is left out, so every message stays disabled by "-d all".
        // Example: ids [C0301, W0611] add "-e C0301,W0611".
        if (!activityRuleIds.isEmpty()) {
            args.add(PYLINT_ENABLE_RULE_PARAMS);
            args.add(StringUtils.join(activityRuleIds, ","));
        }

        args.add(PYLINT_SEPARATOR_PARAM);
        args.add(PYLINT_SEPARATOR);
        args.add(PYLINT_ERROR_SEPARATOR_PARAM);
        args.add(PYLINT_ERROR_SEPARATOR);
        args.add(PYLINT_FIX_PARAM);
        String cmd = StringUtils.join(args, " ");
        LOGGER.info("execute cmd : {}", cmd);
        return StringUtils.join(args, " ");
    }

    @Override
    public File getCheckedFile() {
        // filepath is null when the object is built with the list-only constructor, as
        // resetPylintProcess does. new File(null) then throws NullPointerException.
        return new File(filepath);
    }
}
