/*
 * Starts a main class in a new JVM and waits for it, keeping the exit code and the combined output
 * for assertions. The child uses the same `java` binary and class path as the running tests.
 */
package com.huawei.codebot.dispatcher.entry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A command-line entry run in a child JVM on this test class path, since the entries end with System.exit or halt.
 */
final class ChildRun {
    final int exitCode;

    final String output;

    private ChildRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    static ChildRun runMain(Path userHome, Class<?> mainClass, String... args)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        // The `java` launcher of the JVM running the tests.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // The child's user home points at the folder the test passes in, so anything the child
        // reads or writes under its home stays in that folder.
        command.add("-Duser.home=" + userHome);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so one read collects both and the child cannot block on an
        // unread error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to end of stream before waiting, so the child never stalls on a full
        // output pipe while the test waits.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child has not ended within 120 seconds the assertion fails before `exitValue` is
        // called, since `exitValue` would throw for a running process.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "entry did not end: " + output);
        return new ChildRun(process.exitValue(), output);
    }
}
