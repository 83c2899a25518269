/*
 * Builds a new SARIF Result from an existing one by handing nine of its fields, from message to
 * ruleId, from getter straight to setter with no cloning in this method; any field not listed
 * keeps the new Result's default.
 */
package com.huawei.fixbot.common.utils;

import com.contrastsecurity.sarif.Result;

/**
 * sarif Util
 *
 */
public class SarifUtil {

    public static Result shallowCopyResult(Result result) {
        Result newResult = new Result();
        newResult.setMessage(result.getMessage());
        newResult.setLocations(result.getLocations());
        newResult.setFixes(result.getFixes());
        newResult.setKind(result.getKind());
        newResult.setLevel(result.getLevel());
        newResult.setGuid(result.getGuid());
        newResult.setProperties(result.getProperties());
        newResult.setAttachments(result.getAttachments());
        newResult.setRuleId(result.getRuleId());
        return newResult;
    }

}
