package com.huawei.codeelf.common.exception;

import com.huawei.codeelf.common.model.TsBotRespErrorType;

/**
 * Failure of a request to the answer service, with its error kind.
 */
public class TsBotException extends Exception {
    private final TsBotRespErrorType tsBotRespErrorType;

    public TsBotException(TsBotRespErrorType tsBotRespErrorType, String message) {
        super(message);
        this.tsBotRespErrorType = tsBotRespErrorType;
    }

    public TsBotRespErrorType getTsBotRespErrorType() {
        return tsBotRespErrorType;
    }
}
