package com.huawei.fixbot.common;

import java.io.File;

/**
 * A checker invocation: the command line to execute and the file it checks.
 */
public interface Command {
    /**
     * generate Command String
     * @return command String
     */
    String generate();

    /**
     * get checked file
     * @return file
     */
    File getCheckedFile();
}
