// Stand-in for the devspore tool SDK's com.huaweicloud.devspore.tools.jetbrains.BashCallBackTool: runs a command with
// the system shell (bash, or Git Bash from GIT_PATH_KEY / cmd on Windows) in the given folder, reports each output
// line through the callback, and completes with the whole output (plus the exit code when it is not 0).
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class BashCallBackTool {
    /**
     * Project user data: the Git Bash bin folder (Windows only).
     */
    public static final Key<String> GIT_PATH_KEY = Key.create("devspore.git.path");

    public CompletableFuture<String> executeBash(BashRequest request, ExecutionCallback callback, Project project) {
        CompletableFuture<String> result = new CompletableFuture<>();
        Thread runner = new Thread(() -> run(request, callback, project, result), "devspore-bash");
        runner.setDaemon(true);
        runner.start();
        return result;
    }

    private static void run(BashRequest request, ExecutionCallback callback, Project project,
        CompletableFuture<String> result) {
        ProcessBuilder builder = new ProcessBuilder(shell(project, request.getCommand()));
        if (request.getDirPath() != null) {
            builder.directory(new File(request.getDirPath()));
        }
        List<String> output = new ArrayList<>();
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            callback.failure("Failed to start the command: " + e.getMessage());
            result.completeExceptionally(e);
            return;
        }
        Thread stderr = pump(process.getErrorStream(), line -> {
            synchronized (output) {
                output.add(line);
            }
            callback.error(line);
        });
        try {
            readLines(process.getInputStream(), line -> {
                synchronized (output) {
                    output.add(line);
                }
                callback.output(line);
            });
            long timeout = request.getTimeout() > 0 ? request.getTimeout() : 600000L;
            boolean finished = process.waitFor(timeout, TimeUnit.MILLISECONDS);
            stderr.join(1000);
            String text;
            synchronized (output) {
                text = String.join("\n", output);
            }
            if (!finished) {
                process.destroyForcibly();
                result.complete(text + "\nCommand timed out after " + timeout + " ms.");
                return;
            }
            int exitCode = process.exitValue();
            result.complete(exitCode == 0 ? text : text + "\nExit code: " + exitCode);
        } catch (IOException e) {
            callback.failure("Failed to read the command output: " + e.getMessage());
            result.completeExceptionally(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            callback.failure("The command was interrupted.");
            result.completeExceptionally(e);
        }
    }

    private static List<String> shell(Project project, String command) {
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
            return List.of(new File("/bin/bash").exists() ? "/bin/bash" : "/bin/sh", "-c", command);
        }
        String gitPath = project == null ? null : project.getUserData(GIT_PATH_KEY);
        if (gitPath != null && new File(gitPath, "bash.exe").exists()) {
            return List.of(new File(gitPath, "bash.exe").getPath(), "-c", command);
        }
        return List.of("cmd.exe", "/c", command);
    }

    private static Thread pump(InputStream stream, Consumer<String> consumer) {
        Thread thread = new Thread(() -> {
            try {
                readLines(stream, consumer);
            } catch (IOException e) {
                // the stream closed with the process
            }
        }, "devspore-bash-stderr");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void readLines(InputStream stream, Consumer<String> consumer) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                consumer.accept(line);
            }
        }
    }

    public static class BashRequest {
        private final String command;

        private final String description;

        private final long timeout;

        private final String dirPath;

        public BashRequest(String command, String description, long timeout, String dirPath) {
            this.command = command;
            this.description = description;
            this.timeout = timeout;
            this.dirPath = dirPath;
        }

        public String getCommand() {
            return command;
        }

        public String getDescription() {
            return description;
        }

        public long getTimeout() {
            return timeout;
        }

        public String getDirPath() {
            return dirPath;
        }
    }

    /**
     * Receives the output lines and a failure text; each setter returns this callback.
     */
    public static class ExecutionCallback {
        private Consumer<String> outputLog = line -> { };

        private Consumer<String> errorLog = line -> { };

        private Consumer<String> failure = message -> { };

        public ExecutionCallback onOutputLog(Consumer<String> consumer) {
            this.outputLog = consumer;
            return this;
        }

        public ExecutionCallback onErrorLog(Consumer<String> consumer) {
            this.errorLog = consumer;
            return this;
        }

        public ExecutionCallback onFailure(Consumer<String> consumer) {
            this.failure = consumer;
            return this;
        }

        void output(String line) {
            outputLog.accept(line);
        }

        void error(String line) {
            errorLog.accept(line);
        }

        void failure(String message) {
            failure.accept(message);
        }
    }
}
