// Stand-in for the Git plug-in's git4idea.repo.GitRepository: a git work tree.
package git4idea.repo;

import com.huawei.stubs.ide.GitRunner;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.GitLocalBranch;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GitRepository {
    private final VirtualFile root;

    public GitRepository(VirtualFile root) {
        this.root = root;
    }

    /** The remotes, from "git remote -v" (fetch URLs). */
    public Collection<GitRemote> getRemotes() {
        Map<String, List<String>> urls = new LinkedHashMap<>();
        // Runs git on every call and ignores its exit code, unlike the plug-in, which answers from
        // repository state it has already read.
        GitRunner.Result result = GitRunner.run(root.getPath(), "remote", "-v");
        for (String line : result.stdout.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2 && (parts.length < 3 || "(fetch)".equals(parts[2]))) {
                urls.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1]);
            }
        }
        List<GitRemote> remotes = new ArrayList<>();
        urls.forEach((name, list) -> remotes.add(new GitRemote(name, list)));
        return remotes;
    }

    public VirtualFile getRoot() {
        return root;
    }

    /** The checked-out branch; null on a detached head. */
    public GitLocalBranch getCurrentBranch() {
        GitRunner.Result result = GitRunner.run(root.getPath(), "symbolic-ref", "--short", "-q", "HEAD");
        String name = result.stdout.trim();
        return result.exitCode != 0 || name.isEmpty() ? null : new GitLocalBranch(name);
    }
}
