/*
 * Shared base for the C/C++ entries. Rule names are resolved into fixers through
 * ReleasedFixerSet4CXX, and the code-net step does nothing beyond a debug message.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.dispatcher.entry.EngineBaseEntry;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseEntry4Cxx extends EngineBaseEntry {
    private static final Logger logger = LoggerFactory.getLogger(BaseEntry4Cxx.class);

    public BaseEntry4Cxx(FixBotArguments arguments)
            throws CodeBotRuntimeException {
        super(arguments);
    }

    /**
     * Maps a rule name to its fixer through the static factory in ReleasedFixerSet4CXX, so every
     * subclass uses the same lookup.
     */
    @Override
    protected GenericDefectFixer dispatch(String rule)
            throws CodeBotRuntimeException {
        return ReleasedFixerSet4CXX.createGenericDefectFixer(rule);
    }

    /**
     * Leaves no state behind and throws nothing.
     */
    @Override
    protected void buildCodeNetIfNeeded()
            throws CodeBotRuntimeException {
        //Not implemented because cxx crossfile checks run in clangtidy.
        logger.debug("buildCodeNetIfNeeded does not implemented cause cxx crossfile checks run in clangtidy.");
    }

}
