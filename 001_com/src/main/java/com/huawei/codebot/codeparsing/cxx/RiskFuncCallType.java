/*
 * The three categories a PotentialRiskFuncCallInfo can carry.
 */
package com.huawei.codebot.codeparsing.cxx;

public enum RiskFuncCallType {
    RISK_FUNC,
    POTENTIAL_RISK_FUNC,
    SECURITY_FUNC,
}
