/*
 * Entry point for one-click runs: it hands the parsed arguments straight to the shared Java base
 * entry and reports every fixer as a one-click fixer, whatever the fixer is.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

/**
 * Entry for one-click scenario
 *
 */
public class Entry4JavaOneClick extends BaseEntry4Java {

    /**
     * constructor
     * 
     * @param fixBotArguments fixBotArguments
     * @throws CodeBotRuntimeException CodeBotRuntimeException
     */
    public Entry4JavaOneClick(FixBotArguments fixBotArguments) throws CodeBotRuntimeException {
        super(fixBotArguments);
    }

    @Override
    protected boolean isOneClickFixer(GenericDefectFixer fixer) {
        return true;
    }

}
