package com.huawei.snap.codebasecore.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * State of the local codebase index of a project as the chat page shows it. indexStatus is one
 * of "" (none yet), INDEXING, INDEXED, PAUSE, FAILED, EXPIRED.
 */
@Data
public class CodeBasePushTask {
    /** Whether the index is updated on its own every few minutes. */
    private boolean localIndexAutoUpdate;

    private String indexStatus = "";

    /** Up to ten files indexed last, oldest first. */
    private List<String> fileList = new ArrayList<>();

    /** Progress in percent, 0 to 100. */
    private int progress;

    private int fileTotal;

    private int indexedFilesNums;

    /** Message of the last failure, "" when none. */
    private String taskLog = "";

    private String codebaseId;

    /** Whether the project has more files than the index takes. */
    private boolean overLimit;

    /**
     * Automatic updates leave the index alone while the project is over the file limit or the user
     * has paused or deleted the index.
     *
     * @return whether the scheduled update skips this project
     */
    public boolean skipAutoCodebasePushTask() {
        return overLimit || "PAUSE".equalsIgnoreCase(indexStatus) || "EXPIRED".equalsIgnoreCase(indexStatus);
    }
}
