/*
 * Entry point for command-line runs: it hands the parsed arguments straight to the shared Java
 * base entry and changes one thing, reporting that no fixer is a one-click fixer.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

/**
 * Entry for CLI scenario
 *
 */
public class Entry4JavaCLI extends BaseEntry4Java {

    /**
     * constructor
     * 
     * @param fixBotArguments fixBotArguments
     * @throws CodeBotRuntimeException CodeBotRuntimeException
     */
    public Entry4JavaCLI(FixBotArguments fixBotArguments) throws CodeBotRuntimeException {
        super(fixBotArguments);
    }

    @Override
    protected boolean isOneClickFixer(GenericDefectFixer fixer) {
        return false;
    }

}
