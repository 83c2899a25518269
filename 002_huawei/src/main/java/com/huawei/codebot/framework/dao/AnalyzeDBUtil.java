package com.huawei.codebot.framework.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.huawei.codebot.db.RemoteDao;
import com.huawei.codebot.framework.exception.CodeBotDBException;
import com.huawei.codebot.framework.model.IDETypeData;

/**
 * Utility class for storing the analysis data of the engine on the fixbot server.
 */
public class AnalyzeDBUtil {

    /**
     * Sends the summary of an IDE run. A JSON serialisation failure is wrapped in
     * CodeBotDBException together with the payload; HTTP failures are only logged by RemoteDao.
     *
     * @param ideTypeData summary of the IDE run
     * @throws CodeBotDBException the data could not be serialised
     */
    public static void putIDESummaryInfo(IDETypeData ideTypeData) throws CodeBotDBException {
        try {
            RemoteDao.getInstance().putDataJson(ideTypeData, "/v1/ide/summary_info");
        } catch (JsonProcessingException e) {
            throw new CodeBotDBException("error in putIDESummaryInfo", ideTypeData, e);
        }
    }
}
