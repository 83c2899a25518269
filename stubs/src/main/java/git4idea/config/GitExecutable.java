// Stand-in for the Git plug-in's git4idea.config.GitExecutable: the git program.
package git4idea.config;

public class GitExecutable {
    private final String exePath;

    public GitExecutable(String exePath) {
        this.exePath = exePath;
    }

    public String getExePath() {
        return exePath;
    }
}
