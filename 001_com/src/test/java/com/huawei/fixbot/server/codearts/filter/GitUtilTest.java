/*
 * Checks GitUtil.lastFileContent against a real git repository built in a temporary folder. After
 * one commit there is no earlier version, so the result is empty. After a second commit, the first
 * commit's text of the file is returned. Every git call goes through the git helper, which runs
 * git with -C pointing at the repository.
 */
package com.huawei.fixbot.server.codearts.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The content a file had one commit before HEAD, read through git.
 */
class GitUtilTest {
    @TempDir
    Path repo;

    @Test
    void lastFileContentReadsThePreviousCommitAndIsEmptyWithoutOne() throws Exception {
        // The test is skipped, not failed, when no git executable answers --version with exit code
        // 0.
        assumeTrue(git("--version") == 0, "needs git");
        Path source = Files.createDirectories(repo.resolve("src")).resolve("a.c");
        Files.write(source, "int v = 1;\n".getBytes(StandardCharsets.UTF_8));
        git("init", "-q");
        git("add", ".");
        // The -c options give the commit an author inline, so committing does not depend on the
        // machine's global git configuration.
        git("-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-q", "-m", "one");
        assertEquals(Optional.empty(), GitUtil.lastFileContent(repo.toString(), source.toUri().toString()));

        Files.write(source, "int v = 2;\n".getBytes(StandardCharsets.UTF_8));
        git("-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-q", "-am", "two");
        // HEAD now holds "int v = 2;", and the commit before it holds the first text, which is
        // what must come back.
        assertEquals(Optional.of("int v = 1;\n"),
                GitUtil.lastFileContent(repo.toString(), source.toUri().toString()));
    }

    /**
     * Builds "git -C <repo>" followed by the given arguments and merges stderr into stdout. It
     * reads that output to the end before waiting, then returns git's exit code.
     */
    private int git(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 3];
        command[0] = "git";
        command[1] = "-C";
        command[2] = repo.toString();
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        process.waitFor(30, TimeUnit.SECONDS);
        return process.exitValue();
    }
}
