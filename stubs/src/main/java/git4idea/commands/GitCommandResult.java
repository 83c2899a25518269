// Stand-in for the Git plug-in's git4idea.commands.GitCommandResult: the output of a git command.
package git4idea.commands;

import com.intellij.openapi.vcs.VcsException;

public class GitCommandResult {
    private final int exitCode;
    private final String output;
    private final String error;

    public GitCommandResult(int exitCode, String output, String error) {
        this.exitCode = exitCode;
        this.output = output;
        this.error = error;
    }

    public boolean success() {
        return exitCode == 0;
    }

    public String getOutputOrThrow() throws VcsException {
        if (exitCode != 0) {
            throw new VcsException(error.isEmpty() ? "git exited with " + exitCode : error.trim());
        }
        return output;
    }
}
