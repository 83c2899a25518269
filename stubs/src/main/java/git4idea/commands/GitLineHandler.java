// Stand-in for the Git plug-in's git4idea.commands.GitLineHandler: a git command line in a root folder.
package git4idea.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class GitLineHandler {
    private final VirtualFile root;
    private final GitCommand command;
    private final List<String> parameters = new ArrayList<>();

    /**
     * The project argument is ignored in this stub; the plug-in's handler uses it.
     */
    public GitLineHandler(Project project, VirtualFile root, GitCommand command) {
        this.root = root;
        this.command = command;
    }

    public void addParameters(String... parameters) {
        this.parameters.addAll(Arrays.asList(parameters));
    }

    public void addParameters(List<String> parameters) {
        this.parameters.addAll(parameters);
    }

    public VirtualFile getRoot() {
        return root;
    }

    public List<String> getArguments() {
        List<String> args = new ArrayList<>();
        args.add(command.name());
        args.addAll(parameters);
        return args;
    }
}
