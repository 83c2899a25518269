package com.huawei.codeelf.common.model;

/**
 * Error kinds of a failed answer request.
 */
public enum TsBotRespErrorType {
    INVALID_DOMAIN,
    INVALID_AUTHORIZATION,
    INVALID_WHITELIST,
    LIMITED_REQUEST,
    TIMEOUT,
    OTHER_ERROR
}
