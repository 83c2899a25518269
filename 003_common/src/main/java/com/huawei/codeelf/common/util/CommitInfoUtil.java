/*
 * Reads commit history and diffs from the project's Git repository through the IDE's Git
 * integration and turns them into CommitInfo records. getCommitList runs a log of the current
 * branch with extra arguments; getCommitListBySize and getCommitListByMessage supply those
 * arguments, and getCommitListById asks for one revision. getCommitInfoByGitCommit diffs each
 * commit through getCommitDiff, against its first parent or, for a root commit, against the empty
 * tree. searchCommitList merges id matches and message matches into one page, newest first, and
 * pairs it with a total from getCommitSearchTotal. Git failures are logged and give empty strings,
 * empty lists or 0 instead of exceptions.
 */
package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.model.CommitInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.impl.VcsShortCommitDetailsImpl;

import git4idea.GitCommit;
import git4idea.GitLocalBranch;
import git4idea.commands.Git;
import git4idea.commands.GitCommand;
import git4idea.commands.GitLineHandler;
import git4idea.history.GitHistoryUtils;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具类： 提供和提交记录相关的功能
 */
public class CommitInfoUtil {
    private static final Logger log = LoggerFactory.getLogger(CommitInfoUtil.class);

    /**
     * git diff字符数限制
     */
    public static final int DIFF_MAX_LENGTH = 20000;

    /**
     * ms 格式化
     */
    public static final DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * 获取本地工作区变更
     *
     * @param project 工程
     * @return 本地工作区
     */
    public static CommitInfo getLocalChanges(@NotNull Project project) {
        // No commitTime is set. The diff is between HEAD and the working tree, so it covers both
        // staged and unstaged edits to tracked files.
        return CommitInfo.builder()
                .isCommitted(false)
                .commitAuthor("")
                .commitMessage("")
                .commitId("")
                .commitDiff(getCommitDiff(project, "HEAD"))
                .build();
    }

    /**
     * 获取两次提交的变更
     *
     * @param project 工程
     * @param params  其他参数
     * @return diff差异信息
     */
    public static String getCommitDiff(@NotNull Project project, String... params) {
        // Runs git diff in the project's base directory with params as given. For example,
        // (parent, id) compares two commits, while HEAD alone compares HEAD against the working
        // tree.
        GitLineHandler handler = new GitLineHandler(project, project.getBaseDir(), GitCommand.DIFF);
        handler.addParameters(params);
        String diff = "";
        try {
            // On failure diff stays empty, so callers cannot tell an error apart from a commit
            // with no changes.
            diff = Git.getInstance().runCommand(handler).getOutputOrThrow();
        } catch (VcsException e) {
            log.error("Failed to get git diff: {}", e.getMessage());
        }
        // Truncates by characters: a 25000-character diff keeps its first 20000 and may end in the
        // middle of a line.
        return diff.length() > DIFF_MAX_LENGTH ? diff.substring(0, DIFF_MAX_LENGTH) : diff;
    }

    /**
     * 获取空树 HASH
     *
     * @param project 工程
     * @return hash
     */
    public static String getEmptyTreeHash(@NotNull Project project) {
        String emptyTreeHash = "";
        // git hash-object -t tree on empty input yields the id of the empty tree, which lets a
        // root commit be diffed the same way as any other commit.
        GitLineHandler handler = new GitLineHandler(project, project.getBaseDir(), GitCommand.HASH_OBJECT);
        handler.addParameters("-t", "tree", "/dev/null");
        try {
            emptyTreeHash = Git.getInstance().runCommand(handler).getOutputOrThrow();
        } catch (VcsException e) {
            log.error("Failed to get git emptyTreeHash: {}", e.getMessage());
        }
        return emptyTreeHash;
    }

    /**
     * 通过GitCommit获取提交信息
     *
     * @param gitCommit 提交信息
     * @param project   工程
     * @return 提交信息
     */
    public static CommitInfo getCommitInfoByGitCommit(GitCommit gitCommit, @NotNull Project project) {
        String parentCommitId = "";
        List<Hash> parentHashes = gitCommit.getParents();
        // A root commit has no parents, so it is diffed against the empty tree. A merge commit is
        // diffed against its first parent only.
        if (parentHashes.isEmpty()) {
            parentCommitId = getEmptyTreeHash(project);
        } else {
            parentCommitId = parentHashes.get(0).asString();
        }
        return CommitInfo.builder()
                .isCommitted(true)
                .commitAuthor(gitCommit.getAuthor().getName())
                .commitMessage(gitCommit.getFullMessage())
                .commitTime(gitCommit.getCommitTime())
                .commitId(gitCommit.getId().asString())
                .commitDiff(getCommitDiff(project, parentCommitId, gitCommit.getId().asString()))
                .build();
    }

    /**
     * 根据git原始命令行获取提交记录
     *
     * @param project        工程
     * @param additionalArgs 其他参数
     * @return 提交记录
     */
    public static List<GitCommit> getCommitList(@NotNull Project project, String... additionalArgs) {
        List<GitCommit> commitList = new ArrayList<>();

        GitRepositoryManager repoManager = GitRepositoryManager.getInstance(project);
        // Only the repository that contains the base directory is used. Without one, or with no
        // current branch, the result is an empty list.
        GitRepository repository = repoManager.getRepositoryForFile(project.getBaseDir());
        if (repository == null) {
            return commitList;
        }

        GitLocalBranch currentBranch = repository.getCurrentBranch();
        if (currentBranch == null) {
            return commitList;
        }

        List<String> args = new ArrayList<>();
        // The branch name comes first, so the log starts at its tip, and the extra arguments
        // follow, e.g. the branch name and then -10.
        args.add(currentBranch.getName());
        args.addAll(Arrays.asList(additionalArgs));

        try {
            // A VcsException leaves the empty list in place.
            commitList = GitHistoryUtils.history(project, repository.getRoot(), args.toArray(new String[] {}));
        } catch (VcsException e) {
            log.error("Failed to get commits: {}", e.getMessage());
        }
        return commitList;
    }

    /**
     * 按数量获取提交记录，提交时间倒序
     *
     * @param size    需要获取的提交总量
     * @param project 工程
     * @return 提交记录
     */
    public static List<CommitInfo> getCommitListBySize(int size, @NotNull Project project) {
        // Example: size 10 and size -10 both become -10, a limit on the number of commits. Each
        // commit returned then costs one git diff in getCommitInfoByGitCommit.
        String additionalArgs = "-" + Math.abs(size);
        List<GitCommit> gitCommitList = getCommitList(project, additionalArgs);
        return gitCommitList.stream()
                .map(item -> getCommitInfoByGitCommit(item, project))
                .collect(Collectors.toList());
    }

    /**
     * 根据信息搜索提交信息
     *
     * @param size           需要获取的提交总量
     * @param lastCommitTime 最后一次提交，数据是从该提交开始向前的
     * @param message        信息
     * @param project        工程
     * @return 提交记录
     */
    public static List<GitCommit> getCommitListByMessage(int size, long lastCommitTime, @NotNull String message,
            @NotNull Project project) {
        List<String> args = new ArrayList<>();
        // 需要扩展一个并排除本条记录，满足size的数量
        boolean useStart = lastCommitTime > 0;
        // With lastCommitTime set, one extra commit is requested and --until caps the range at
        // that time, so a page of size 10 asks for 11. The formatted bound has second precision,
        // so the commit at lastCommitTime itself can be returned.
        if (useStart) {
            size += 1;
            Instant instant = Instant.ofEpochMilli(lastCommitTime);
            args.add("--until=" + formatter.format(instant));
        }
        // 忽略大小写
        args.add("--regexp-ignore-case");
        // The message goes to --grep as a pattern and is matched without regard to case.
        args.add("--grep=" + message);
        // 需要获取的提交数据
        args.add("-" + Math.abs(size));
        List<GitCommit> searchList = getCommitList(project, args.toArray(new String[] {}));
        if (useStart && !searchList.isEmpty()) {
            // Removes every match at or after lastCommitTime, i.e. the boundary commits included by --until.
            searchList.removeIf(item -> item.getCommitTime() >= lastCommitTime);
        }
        return searchList;
    }

    /**
     * 根据提交id搜索提交信息
     *
     * @param commitId 提交id
     * @param project  工程
     * @return 提交记录
     */
    public static List<GitCommit> getCommitListById(@NotNull String commitId, @NotNull Project project) {
        List<GitCommit> commitList = new ArrayList<>();
        // 以"-"开头的输入会被git当作选项解析，不可能是提交id
        if (commitId.startsWith("-")) {
            return commitList;
        }

        GitRepositoryManager repoManager = GitRepositoryManager.getInstance(project);
        GitRepository repository = repoManager.getRepositoryForFile(project.getBaseDir());
        if (repository == null) {
            return commitList;
        }
        try {
            // --no-walk lists the named revision without its ancestors, so only that commit comes
            // back, not its history. Git failures, such as a keyword that is not a revision, are
            // logged and give an empty list.
            commitList = GitHistoryUtils.history(project, repository.getRoot(), "--no-walk", commitId);
        } catch (VcsException e) {
            log.error("Failed to get commits by id: {}", e.getMessage());
        }
        return commitList;
    }

    /**
     * 根据关键字得搜索结果
     *
     * @param size           需要获取的提交总量
     * @param lastCommitTime 最后一次提交，数据是从该提交开始向前的
     * @param keyword        关键字
     * @param project        工程
     * @return 提交记录
     */
    public static Pair<Integer, List<CommitInfo>> searchCommitList(int size, long lastCommitTime,
            @NotNull String keyword, @NotNull Project project) {
        // Collects id matches and message matches. The stream below drops duplicates by GitCommit
        // equality, sorts newest first by commit time and keeps the first size entries. Only then
        // does it convert them, each one needing its own git diff.
        List<GitCommit> commitList = new ArrayList<>();
        // 关键字为 hash代码
        List<GitCommit> searchIdResult = CommitInfoUtil.getCommitListById(keyword, project);
        // Id matches follow the same paging bound as message matches: when lastCommitTime is set,
        // only commits strictly older than it are kept.
        commitList.addAll(searchIdResult.stream()
                .filter(item -> lastCommitTime <= 0 || item.getCommitTime() < lastCommitTime)
                .collect(Collectors.toList()));
        // 信息匹配到提交记录
        commitList.addAll(CommitInfoUtil.getCommitListByMessage(size, lastCommitTime, keyword, project));

        // 按时间倒序排序， 去重
        List<CommitInfo> filterCommitList = commitList.stream()
                .distinct()
                .sorted(Comparator.comparing(VcsShortCommitDetailsImpl::getCommitTime).reversed())
                .limit(size)
                .map(item -> CommitInfoUtil.getCommitInfoByGitCommit(item, project))
                .collect(Collectors.toList());
        // The total is the branch-wide count of message matches plus every id match, without
        // regard to lastCommitTime, so it does not shrink as pages advance.
        int total = getCommitSearchTotal(keyword, project) + searchIdResult.size();
        return Pair.create(total, filterCommitList);
    }

    /**
     * 使用git rev-list 计算项目的提交数量
     * 职责：只负责执行 git rev-list命令，转成整型
     *
     * @param keyword 关键字
     * @param project 工程
     * @return 提交记录数量
     */
    public static int getCommitSearchTotal(@NotNull String keyword, @NotNull Project project) {
        String commandOutput = "";

        GitRepositoryManager repoManager = GitRepositoryManager.getInstance(project);
        GitRepository repository = repoManager.getRepositoryForFile(project.getBaseDir());
        if (repository == null) {
            return 0;
        }

        GitLocalBranch currentBranch = repository.getCurrentBranch();
        if (currentBranch == null) {
            return 0;
        }

        // Runs git rev-list <branch> --regexp-ignore-case --grep=<keyword> --count, which prints
        // one number. The no-repository and no-branch cases above return 0, the same as a failed
        // run.
        GitLineHandler handler = new GitLineHandler(project, project.getBaseDir(), GitCommand.REV_LIST);
        handler.addParameters(currentBranch.getName());
        // 忽略大小写 数量
        handler.addParameters("--regexp-ignore-case");
        handler.addParameters("--grep=" + keyword);
        handler.addParameters("--count");
        try {
            commandOutput = Git.getInstance().runCommand(handler).getOutputOrThrow();
            // Output that is not a plain integer is caught below and also gives 0.
            return Integer.parseInt(commandOutput);
        } catch (VcsException e) {
            log.error("Failed to get git rev-list: {}", e.getMessage());
        } catch (NumberFormatException e) {
            log.error("Failed to parse rev-list result to int false: {}", e.getMessage());
        }
        return 0;
    }
}
