package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;

import java.util.stream.Collectors;

/**
 * Text forms of the DT agent's method selection.
 */
public final class AgentPreProcessUtil {
    private AgentPreProcessUtil() {
    }

    /**
     * The parameter types joined as in a signature: ["int", "String"] gives "int, String".
     */
    public static String getParameterListString(JSONArray parameterList) {
        if (parameterList == null) {
            return "";
        }
        return parameterList.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }
}
