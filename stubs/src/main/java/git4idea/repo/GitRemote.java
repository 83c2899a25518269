// Stand-in for the Git plug-in's git4idea.repo.GitRemote: a remote of a git work tree.
package git4idea.repo;

import java.util.List;

public class GitRemote {
    private final String name;
    private final List<String> urls;

    public GitRemote(String name, List<String> urls) {
        this.name = name;
        this.urls = urls;
    }

    public String getName() {
        return name;
    }

    public String getFirstUrl() {
        return urls.isEmpty() ? null : urls.get(0);
    }
}
