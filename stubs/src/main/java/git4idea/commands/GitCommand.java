// Stand-in for the Git plug-in's git4idea.commands.GitCommand: a git sub-command.
package git4idea.commands;

/**
 * Only four sub-commands are defined here; the Git plug-in's GitCommand has many more, such as
 * COMMIT.
 */
public final class GitCommand {
    public static final GitCommand DIFF = new GitCommand("diff");
    public static final GitCommand HASH_OBJECT = new GitCommand("hash-object");
    public static final GitCommand REV_LIST = new GitCommand("rev-list");
    public static final GitCommand LOG = new GitCommand("log");

    private final String name;

    private GitCommand(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
