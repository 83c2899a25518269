/*
 * Fills a dotting builder for a DT-Agent compile-fix card: the card type is always set, and three
 * compile fields are copied from the JSON stored under "dtDotParam" in the task parameters.
 */
package com.huawei.snap.chat.agent.dtagent.compile.utils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;

import java.util.Map;

public class DTDotUtils {
    public static void updateFixDotInfo(RequestDottingInfoBuilder requestDottingInfo, Map<String, Object> taskParameters) {
        requestDottingInfo.setCardType("dt-agent-compile-fix");

        JSONObject dtDotParam = JSONObject.parseObject(String.valueOf(taskParameters.get("dtDotParam")));
        // A null or empty parsed object returns early, leaving only the card type set.
        if (dtDotParam == null || dtDotParam.isEmpty()) {
            return;
        }

        // The three values are copied as strings, and keys missing from dtDotParam come through as
        // null.
        requestDottingInfo.setCompileMessage(dtDotParam.getString("compileMessage"));
        requestDottingInfo.setCompileErrorCount(dtDotParam.getString("compileErrorCount"));
        requestDottingInfo.setCompileErrorCaseCount(dtDotParam.getString("compileErrorCaseCount"));
    }
}
