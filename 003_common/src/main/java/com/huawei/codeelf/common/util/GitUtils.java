package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.GitInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import git4idea.GitLocalBranch;
import git4idea.repo.GitRemote;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Git facts of a project, read from the IDE's git repositories.
 */
public class GitUtils {
    private static final Logger log = LoggerFactory.getLogger(GitUtils.class);

    private static final String ORIGIN = "origin";

    /** KIA answers per remote URL, asked once per session. */
    private static final Map<String, Boolean> KIA_CACHE = new ConcurrentHashMap<>();

    private GitUtils() {
    }

    /**
     * One entry per git repository of the project, the repository at the project folder first.
     *
     * @param project project
     * @return git repositories, empty when the project has none
     */
    public static List<GitInfo> getGitInfoList(Project project) {
        if (ProjectUtils.isInvalidProject(project)) {
            return new ArrayList<>();
        }
        String basePath = project.getBasePath();
        return GitRepositoryManager.getInstance(project).getRepositories().stream()
            .sorted(Comparator.comparing(repository -> !repository.getRoot().getPath().equals(basePath)))
            .map(GitUtils::toGitInfo)
            .collect(Collectors.toList());
    }

    private static GitInfo toGitInfo(GitRepository repository) {
        String branch = branchName(repository);
        String url = remoteUrls(repository).stream().findFirst().orElse("");
        String repoPath = parseRemoteRepoPath(url);
        String name = StringUtils.isNotEmpty(repoPath) ? StringUtils.substringAfterLast("/" + repoPath, "/")
            : repository.getRoot().getName();
        return new GitInfo(name, branch, url, repository.getRoot().getPath(), repoPath);
    }

    /**
     * The first repository of the project.
     *
     * @param project project
     * @return repository, empty when there is none
     */
    public static Optional<GitInfo> getDefaultGitInfo(Project project) {
        return getGitInfoList(project).stream().findFirst();
    }

    public static String getDefaultGitUrl(Project project) {
        return getDefaultGitInfo(project).map(GitInfo::getRepoUrl).orElse("");
    }

    public static String getDefaultBranchName(Project project) {
        return getDefaultGitInfo(project).map(GitInfo::getCurrentBranchName).orElse("");
    }

    /**
     * Branch checked out in the repository holding a file.
     *
     * @param file file or folder
     * @param project project
     * @return branch name, "" outside git or on a detached head
     */
    public static String getBranchName(VirtualFile file, Project project) {
        GitRepository repository = GitRepositoryManager.getInstance(project).getRepositoryForFile(file);
        return repository == null ? "" : branchName(repository);
    }

    /**
     * Remote URLs of the repository that has the branch checked out, origin first.
     *
     * @param project project
     * @param branch branch name
     * @return remote URLs, empty when no repository has the branch checked out
     */
    public static List<String> getRemoteBranchUrl(Project project, String branch) {
        return GitRepositoryManager.getInstance(project).getRepositories().stream()
            .filter(repository -> branchName(repository).equals(branch))
            .findFirst()
            .map(GitUtils::remoteUrls)
            .orElse(new ArrayList<>());
    }

    /**
     * Remote URLs of all repositories of the project, each once.
     *
     * @param project project
     * @return remote URLs
     */
    public static List<String> getRemotes(Project project) {
        return GitRepositoryManager.getInstance(project).getRepositories().stream()
            .flatMap(repository -> remoteUrls(repository).stream())
            .distinct()
            .collect(Collectors.toList());
    }

    /**
     * The repository path of a remote URL: "https://host/group/repo.git" and
     * "git@host:group/repo.git" give "group/repo".
     *
     * @param remoteUrl remote URL
     * @return "group/repo", "" for a blank URL
     */
    public static String parseRemoteRepoPath(String remoteUrl) {
        if (StringUtils.isBlank(remoteUrl)) {
            return "";
        }
        String path = remoteUrl.trim();
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            path = path.substring(scheme + 3);
            path = path.indexOf('/') >= 0 ? path.substring(path.indexOf('/') + 1) : "";
        } else if (path.indexOf(':') >= 0) {
            path = path.substring(path.indexOf(':') + 1);
        }
        path = StringUtils.removeEnd(StringUtils.strip(path, "/"), ".git");
        return StringUtils.strip(path, "/");
    }

    /**
     * Id the codebase service knows a repository by: its "group/repo" path.
     *
     * @param project project
     * @param url remote URL
     * @return repository id, "" for a blank URL
     */
    public static String getRepositoryIdByUrl(Project project, String url) {
        return parseRemoteRepoPath(url);
    }

    /**
     * Whether the repository holding a file is a key information asset (KIA) repository, whose code
     * must not be sent out. Asked from the KIA service once per remote URL, again after a failed
     * answer, which counts as one; without a KIA service address no repository is one.
     *
     * @param project project
     * @param filePath path of a file of the repository
     * @return whether the repository is a KIA repository
     */
    public static boolean checkKiaRepoFromCache(Project project, String filePath) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(filePath);
        if (file == null) {
            return false;
        }
        GitRepository repository = GitRepositoryManager.getInstance(project).getRepositoryForFile(file);
        return repository != null && remoteUrls(repository).stream().anyMatch(GitUtils::isKiaRepo);
    }

    /**
     * Whether any repository of the project is a KIA repository.
     *
     * @param project project
     * @return whether a KIA repository is open
     */
    public static boolean checkKiaRepoByReposUrlFromCache(Project project) {
        return getRemotes(project).stream().anyMatch(GitUtils::isKiaRepo);
    }

    private static boolean isKiaRepo(String remoteUrl) {
        String kiaCheckUrl = TsBotServiceUtil.getKiaCheckUrl();
        if (StringUtils.isBlank(kiaCheckUrl) || StringUtils.isBlank(remoteUrl)) {
            return false;
        }
        Boolean kia = KIA_CACHE.computeIfAbsent(remoteUrl, url -> {
            try {
                String response = OkHttpUtil.get(kiaCheckUrl + (kiaCheckUrl.contains("?") ? "&" : "?") + "repoUrl="
                    + URLEncoder.encode(url, StandardCharsets.UTF_8), TsBotServiceUtil.getHeaders(), null);
                JSONObject body = JSON.parseObject(response);
                return body == null ? null : body.getBooleanValue("data");
            } catch (IOException | RuntimeException e) {
                log.error("KIA check of {} failed: {}", url, e.getMessage());
                return null;
            }
        });
        return kia == null || kia;
    }

    private static String branchName(GitRepository repository) {
        GitLocalBranch branch = repository.getCurrentBranch();
        return branch == null ? "" : branch.getName();
    }

    /**
     * First URL of each remote, origin first.
     */
    private static List<String> remoteUrls(GitRepository repository) {
        Collection<GitRemote> remotes = repository.getRemotes();
        return remotes.stream()
            .sorted(Comparator.comparing(remote -> !ORIGIN.equals(remote.getName())))
            .map(GitRemote::getFirstUrl)
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.toList());
    }
}
