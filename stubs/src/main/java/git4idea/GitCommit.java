// Stand-in for the Git plug-in's git4idea.GitCommit: a commit read from git log.
package git4idea;

import java.util.List;

import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.VcsUser;
import com.intellij.vcs.log.impl.VcsShortCommitDetailsImpl;

public class GitCommit extends VcsShortCommitDetailsImpl {
    public GitCommit(Hash id, List<Hash> parents, long commitTime, VcsUser author, String fullMessage) {
        super(id, parents, commitTime, author, fullMessage);
    }
}
