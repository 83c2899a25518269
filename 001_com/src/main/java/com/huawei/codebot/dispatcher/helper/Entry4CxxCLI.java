/*
 * Command-line entry run by MainEntry4Cxx, inheriting the fixer lookup from BaseEntry4Cxx and
 * classing no fixer as one-click.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-line entry for C/C++ checks.
 */
public class Entry4CxxCLI extends BaseEntry4Cxx {
    @SuppressWarnings("unused")
	private static final Logger logger = LoggerFactory.getLogger(Entry4CxxCLI.class);

    public Entry4CxxCLI(FixBotArguments arguments)
            throws CodeBotRuntimeException {
        super(arguments);
    }

    /**
     * Returns false for every fixer, null included, so no fixer run through this entry is treated
     * as one-click.
     */
    @Override
    protected boolean isOneClickFixer(GenericDefectFixer fixer) {
        return false;
    }

}
