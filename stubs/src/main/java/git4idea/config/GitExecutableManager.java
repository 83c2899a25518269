// Stand-in for the Git plug-in's git4idea.config.GitExecutableManager: finds the git program (git on the PATH).
package git4idea.config;

import com.intellij.openapi.project.Project;

public class GitExecutableManager {
    private static final GitExecutableManager INSTANCE = new GitExecutableManager();

    public static GitExecutableManager getInstance() {
        return INSTANCE;
    }

    public GitExecutable getExecutable(Project project) {
        return new GitExecutable("git");
    }
}
