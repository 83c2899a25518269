// Stand-in for the Git plug-in's git4idea.repo.GitRepository: a git work tree.
package git4idea.repo;

import com.huawei.stubs.ide.GitRunner;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.GitLocalBranch;

public class GitRepository {
    private final VirtualFile root;

    public GitRepository(VirtualFile root) {
        this.root = root;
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
