// Stand-in for the Git plug-in's git4idea.repo.GitRepositoryManager: finds the git work tree of a file.
package git4idea.repo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class GitRepositoryManager {
    private final Project project;

    private GitRepositoryManager(Project project) {
        this.project = project;
    }

    public static GitRepositoryManager getInstance(Project project) {
        return new GitRepositoryManager(project);
    }

    /** The work tree of the project folder, if it is in one. */
    public java.util.List<GitRepository> getRepositories() {
        GitRepository repository = getRepositoryForFile(project.getBaseDir());
        return repository == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(repository);
    }

    /** The nearest folder at or above the file that holds .git. */
    public GitRepository getRepositoryForFile(VirtualFile file) {
        for (VirtualFile dir = file; dir != null; dir = dir.getParent()) {
            if (dir.isDirectory() && dir.findChild(".git") != null) {
                return new GitRepository(dir);
            }
        }
        return null;
    }
}
