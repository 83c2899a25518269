package com.huawei.codebot.framework.utils;

import com.huawei.codebot.framework.dao.AnalyzeDBUtil;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.IDETypeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that saves IDE summary data into the database
 */
public class IDESaveDataThread extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(IDESaveDataThread.class);

    private IDETypeData ideTypeData;

    /**
     * IDE data info
     *
     * @param ideTypeData the IDE summary data to save
     */
    public IDESaveDataThread(IDETypeData ideTypeData) {
        this.ideTypeData = ideTypeData;
    }

    @Override
    public void run() {
        // Only CodeBotRuntimeException is caught and logged, without the exception, so the thread
        // still ends normally. Any other unchecked exception goes to the thread's
        // uncaught-exception handler.
        try {
            AnalyzeDBUtil.putIDESummaryInfo(ideTypeData);
        } catch (CodeBotRuntimeException e) {
            logger.error("something wrong when save fix data into database");
        }
    }
}
