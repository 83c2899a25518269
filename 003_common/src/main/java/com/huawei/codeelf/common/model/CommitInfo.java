package com.huawei.codeelf.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A commit, or the uncommitted changes of the working tree, with its diff.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommitInfo {
    /** False for the working-tree changes. */
    private boolean isCommitted;

    private String commitAuthor;

    private String commitMessage;

    /** Commit time in epoch milliseconds, 0 for the working tree. */
    private long commitTime;

    private String commitId;

    private String commitDiff;
}
