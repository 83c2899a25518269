/*
 * Builds the single command line that runs hwbandit on one file with a fixed security rule list,
 * jsonfix output and quiet mode, and reports which file that command checks.
 */
package com.huawei.fixbot.codecheckpython.bandit;

import com.huawei.fixbot.common.Command;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * hwbandit command
 */
public class BanditCommand implements Command {
    private final String filepath;

    private static final String BANDIT = "hwbandit";

    private static final String RULE_FLAG = "-t";

    private static final String RULES = "\"unsafe-file-permission,log-data-leak,unsafe-serialize,unsafe-regex,"
            + "unsafe-write,unsafe-shell,unsafe-xml-parser,unsafe-yaml-load\"";

    private static final String FORMATTER_FLAG = "-f";

    private static final String FORMATTER = "jsonfix";

    private static final String QUIET_FLAG = "-q";

    public BanditCommand(String filepath) {
        this.filepath = filepath;
    }

    @Override
    public String generate() {
        // The order is fixed: tool name, rule flag and its list, format flag and its name, quiet
        // flag, then the file path last.
        List<String> cmd = Arrays.asList(BANDIT, RULE_FLAG, RULES, FORMATTER_FLAG, FORMATTER, QUIET_FLAG, filepath);
        return StringUtils.join(cmd, " ");
    }

    @Override
    public File getCheckedFile() {
        return new File(filepath);
    }
}
