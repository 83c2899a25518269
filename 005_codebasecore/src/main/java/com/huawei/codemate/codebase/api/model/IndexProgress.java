package com.huawei.codemate.codebase.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Progress of a codebase index run as the index engine reports it. status is one of INIT,
 * INDEXING, INDEXED, PAUSE, FAILED, EXPIRED; error holds an error code (e.g. ERR_NETWORK_ERROR)
 * when the run failed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IndexProgress {
    private String codebaseId;

    private String status;

    /** Percent of the files done, 0 to 100. */
    private float progress;

    private int totalFileCount;

    private int indexedFileCount;

    /** Path (relative to the repository) of the file indexed last. */
    private String indexedFile;

    private String error;
}
