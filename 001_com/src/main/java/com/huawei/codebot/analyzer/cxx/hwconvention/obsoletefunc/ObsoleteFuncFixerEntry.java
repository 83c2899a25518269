/*
 * Command-line entry that builds an ObsoleteFuncFixer, which loads the configured map, and prints
 * the old-to-new name pairs, logging a load failure instead.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.obsoletefunc;

import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ObsoleteFuncFixerEntry {
    private static final Logger logger = LoggerFactory.getLogger(ObsoleteFuncFixer.class);

    public static void main(String[] args) {
        try {
            ObsoleteFuncFixer fixer = new ObsoleteFuncFixer();
            System.out.println(fixer.getObsoleteFuncFixPatterns());
        } catch (CodeBotRuntimeException e) {
            logger.error("CodeBotRuntimeException: " + e.getMessage());
        }
    }
}
