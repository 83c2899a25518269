// Stand-in for the Git plug-in's git4idea.commands.Git: runs git commands.
package git4idea.commands;

import com.huawei.stubs.ide.GitRunner;

public class Git {
    private static final Git INSTANCE = new Git();

    public static Git getInstance() {
        return INSTANCE;
    }

    public GitCommandResult runCommand(GitLineHandler handler) {
        GitRunner.Result result = GitRunner.run(handler.getRoot() == null ? null : handler.getRoot().getPath(),
            handler.getArguments());
        String out = result.stdout.endsWith("\n") ? result.stdout.substring(0, result.stdout.length() - 1) : result.stdout;
        return new GitCommandResult(result.exitCode, out, result.stderr);
    }
}
