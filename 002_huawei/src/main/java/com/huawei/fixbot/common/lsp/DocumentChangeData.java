/*
 * Holds the snapshot that shouldDoCodeCheck compares the next change of a document against: its
 * arrival time, and the text length and whitespace count of its last change event. A new instance
 * is stored on every filtered change, so only the immediately preceding change is kept.
 */
package com.huawei.fixbot.common.lsp;

public class DocumentChangeData {
    private final Long changeTime;
    private final Long documentSpacesCount;
    /**
     * Unlike the other fields it stays mutable through setDocumentLength.
     */
    private int documentLength;

    public DocumentChangeData(Long changeTime, int documentLength, Long documentSpacesCount) {
        this.changeTime = changeTime;
        this.documentLength = documentLength;
        this.documentSpacesCount = documentSpacesCount;
    }

    public Long getChangeTime() {
        return changeTime;
    }

    public Long getDocumentSpacesCount() {
        return documentSpacesCount;
    }

    public int getDocumentLength() {
        return documentLength;
    }

    public void setDocumentLength(final int documentLength) {
        this.documentLength = documentLength;
    }
}
