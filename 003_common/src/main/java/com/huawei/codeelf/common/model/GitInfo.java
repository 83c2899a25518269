package com.huawei.codeelf.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One git repository of a project: its local root, current branch and remote.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GitInfo {
    /** Name of the repository, the last part of the remote path or the root folder name. */
    private String projectName;

    /** Branch checked out, "" on a detached head. */
    private String currentBranchName;

    /** URL of the remote the branch tracks (origin when it tracks none), "" without remotes. */
    private String repoUrl;

    /** Path of the repository root on this machine. */
    private String localRepoPath;

    /** "group/repo" part of the remote URL, "" without remotes. */
    private String repoPath;
}
