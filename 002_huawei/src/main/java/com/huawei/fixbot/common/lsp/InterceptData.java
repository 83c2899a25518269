/*
 * Captures a held-back didChange for the interceptor thread. It keeps the arrival time, which is
 * measured against CHECK_DELAY, and the service that received the change, so the replay goes to
 * that same instance. It also keeps the original parameters, which didChangeNoFilter processes
 * again.
 */
package com.huawei.fixbot.common.lsp;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;

public class InterceptData {
    private final Long changeTime;
    private final BaseTextDocumentService service;
    private final DidChangeTextDocumentParams changeParams;

    public InterceptData(Long changeTime,
                         BaseTextDocumentService service,
                         DidChangeTextDocumentParams changeParams) {
        this.changeTime = changeTime;
        this.service = service;
        this.changeParams = changeParams;
    }

    public Long getChangeTime() {
        return changeTime;
    }

    public BaseTextDocumentService getService() {
        return service;
    }

    public DidChangeTextDocumentParams getChangeParams() {
        return changeParams;
    }
}
