// Stand-in for the Git plug-in's git4idea.history.GitHistoryUtils: reads commits with git log.
package git4idea.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.huawei.stubs.ide.GitRunner;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.VcsUser;
import git4idea.GitCommit;

/** Commits from "git log" with the given parameters (revision ranges, -n, --no-walk, paths). */
public final class GitHistoryUtils {
    private static final String FIELD = "\u001f";
    private static final String RECORD = "\u001e";

    private GitHistoryUtils() {
    }

    /**
     * The project argument is ignored in this stub.
     */
    public static List<GitCommit> history(Project project, VirtualFile root, String... parameters) throws VcsException {
        List<String> args = new ArrayList<>();
        args.add("log");
        args.add("--format=%H" + FIELD + "%P" + FIELD + "%ct" + FIELD + "%an" + FIELD + "%ae" + FIELD + "%B" + RECORD);
        args.addAll(Arrays.asList(parameters));
        GitRunner.Result result = GitRunner.run(root.getPath(), args);
        if (result.exitCode != 0) {
            throw new VcsException(result.stderr.trim());
        }
        List<GitCommit> commits = new ArrayList<>();
        for (String record : result.stdout.split(RECORD)) {
            String[] fields = record.replaceFirst("^\\s+", "").split(FIELD, -1);
            if (fields.length < 6) {
                continue;
            }
            List<Hash> parents = new ArrayList<>();
            for (String parent : fields[1].trim().split(" ")) {
                if (!parent.isEmpty()) {
                    parents.add(hash(parent));
                }
            }
            String name = fields[3];
            String email = fields[4];
            VcsUser author = new VcsUser() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getEmail() {
                    return email;
                }
            };
            commits.add(new GitCommit(hash(fields[0]), parents, Long.parseLong(fields[2].trim()) * 1000L, author,
                fields[5].trim()));
        }
        return commits;
    }

    private static Hash hash(String value) {
        return new Hash() {
            @Override
            public String asString() {
                return value;
            }

            @Override
            public String toString() {
                return value;
            }
        };
    }
}
