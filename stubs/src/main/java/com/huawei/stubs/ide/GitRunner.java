// Stand-in internals for the IntelliJ Platform's Git plug-in: runs the git program in a folder.
package com.huawei.stubs.ide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Runs git and collects its output. */
public final class GitRunner {
    /** What git printed and its exit code. */
    public static final class Result {
        public final int exitCode;
        public final String stdout;
        public final String stderr;

        Result(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }
    }

    private GitRunner() {
    }

    public static Result run(String directory, String... args) {
        return run(directory, Arrays.asList(args));
    }

    public static Result run(String directory, List<String> args) {
        List<String> command = new ArrayList<>();
        // The git found on the PATH is run, not the executable set in the IDE's Git settings,
        // which the Git plug-in uses.
        command.add("git");
        command.addAll(args);
        try {
            Process process = new ProcessBuilder(command).directory(directory == null ? null : new File(directory)).start();
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
            String out = read(process.getInputStream());
            int code = process.waitFor();
            return new Result(code, out, err.join());
        } catch (IOException e) {
            return new Result(-1, "", String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(-1, "", "interrupted");
        }
    }

    private static String read(InputStream in) {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
