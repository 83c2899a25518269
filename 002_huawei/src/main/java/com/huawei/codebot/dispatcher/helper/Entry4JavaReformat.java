/*
 * Runs the code-check detection flow as a reformat pass, with the reformatter chosen when the
 * entry is built. It opens the output writer, runs multi-threaded detection, and closes the writer
 * in finally even when detection fails.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.utils.OutPutUtil;

import java.io.IOException;

/**
 * reformat
 *
 */
public class Entry4JavaReformat extends Entry4JavaCodeCheck {
    /**
     * Must be non-null, since doProcessing calls equals on it.
     */
    private final ReformatEnum reformatEnum;

    /**
     * constructor
     * 
     * @param fixBotArguments fixBotArguments
     * @param reformatEnum    reformatEnum
     * @throws CodeBotRuntimeException CodeBotRuntimeException
     */
    public Entry4JavaReformat(FixBotArguments fixBotArguments, ReformatEnum reformatEnum) throws CodeBotRuntimeException {
        super(fixBotArguments);
        this.reformatEnum = reformatEnum;
    }

    @Override
    public void doProcessing() throws CodeBotException {
        try {
            OutPutUtil.initWriter(fixBotArguments.getOutputPath(), fixBotArguments.isOutputSarifFormat());
            // IDEA runs detection on the files as they are, while JDT first rewrites each file's
            // formatting on disk within the code range; with only these two values, one branch
            // always runs.
            if (reformatEnum.equals(ReformatEnum.IDEA)) {
                detectDefectsByMultiThread(fixBotArguments, false);
            } else if (reformatEnum.equals(ReformatEnum.JDT)) {
                detectDefectsByMultiThread(fixBotArguments, true);
            }
        } catch (IOException e) {
            throw new CodeBotRuntimeException("Fail to init writer to write defects to json.", e);
        } finally {
            try {
                OutPutUtil.closeWriter(fixBotArguments.isOutputSarifFormat());
            } catch (IOException e) {
                throw new CodeBotRuntimeException("Fail to close writer.", e);
            }
        }
    }
}
