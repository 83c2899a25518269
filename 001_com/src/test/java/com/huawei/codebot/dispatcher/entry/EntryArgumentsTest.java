package com.huawei.codebot.dispatcher.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line entries run in a child JVM, since they end with System.exit or halt.
 */
class EntryArgumentsTest {
    @TempDir
    Path tempDir;

    @Test
    void versionFlagPrintsVersionAndExitsZero() throws Exception {
        String version = ResourceBundle.getBundle("fixbot").getString("version");
        for (Class<?> entry : Arrays.asList(MainEntry4Cxx.class, CodeCheckMain4Java.class)) {
            Run run = runMain(entry, "-v");
            assertEquals(0, run.exitCode, entry.getSimpleName() + ": " + run.output);
            assertTrue(run.output.contains(version), entry.getSimpleName() + ": " + run.output);
        }
    }

    @Test
    void missingRulesetIsRefusedByTheParser() throws Exception {
        Path source = Files.write(tempDir.resolve("a.c"), "int main(void) { return 0; }\n".getBytes(StandardCharsets.UTF_8));
        Run run = runMain(CodeCheckMain4Cxx.class, "-caller", "codecheck", "-outputpath",
                tempDir.resolve("out.json").toString(), "-filestocheck", source.toString());
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("Option -ruleset is missing in command line arguments"), run.output);
    }

    private Run runMain(Class<?> mainClass, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Duser.home=" + tempDir);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "entry did not end: " + output);
        return new Run(process.exitValue(), output);
    }

    private static final class Run {
        final int exitCode;
        final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}
