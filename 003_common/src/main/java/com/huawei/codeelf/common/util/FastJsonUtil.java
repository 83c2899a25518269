/*
 * Checks whether text parses to a JSON object, and whether a server-sent-events line is a data:
 * line whose payload is one. isValidSseMessageFormat strips the five-character prefix and hands
 * the rest to isValidJsonObjectWithoutLog.
 */
package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FastJsonUtil {
    private static final Logger log = LoggerFactory.getLogger(FastJsonUtil.class);

    private FastJsonUtil() {
    }

    // 参数合法性校验，true为JSONObject对象
    public static boolean isValidJsonObjectWithoutLog(String jsonStr) {
        // Arrays, strings and numbers parse without error but are not JSONObject, so they also
        // give false; parse failures produce only a debug line.
        try {
            Object obj = JSON.parse(jsonStr);
            return obj instanceof JSONObject;
        } catch (JSONException ex) {
            log.debug("message concat...");
            return false;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isValidSseMessageFormat(String line) {
        boolean dataFormatResult = false;
        if (!line.isEmpty() && line.startsWith("data:")) {
            // For example, data:{"a":1} leaves {"a":1}, which is accepted; data:[1] leaves an
            // array, which is rejected.
            String message = line.substring(5);
            dataFormatResult = isValidJsonObjectWithoutLog(message);
        }
        return dataFormatResult;
    }
}
