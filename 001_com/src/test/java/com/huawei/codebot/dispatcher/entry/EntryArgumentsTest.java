/*
 * Runs the Java and C/C++ entries in child JVMs through ChildRun, checking their exit codes and
 * printed messages for the version flag and for a missing `-ruleset`.
 */
package com.huawei.codebot.dispatcher.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.ResourceBundle;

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
        // The expected version is read from the `fixbot` resource bundle. Each entry run with only
        // `-v` must exit with 0 and print it.
        String version = ResourceBundle.getBundle("fixbot").getString("version");
        for (Class<?> entry : Arrays.asList(MainEntry4Cxx.class, CodeCheckMain4Java.class)) {
            ChildRun run = ChildRun.runMain(tempDir, entry, "-v");
            assertEquals(0, run.exitCode, entry.getSimpleName() + ": " + run.output);
            assertTrue(run.output.contains(version), entry.getSimpleName() + ": " + run.output);
        }
    }

    @Test
    void missingRulesetIsRefusedByTheParser() throws Exception {
        // The source file exists, so only the missing `-ruleset` can cause the refusal.
        Path source = Files.write(tempDir.resolve("a.c"), "int main(void) { return 0; }\n".getBytes(StandardCharsets.UTF_8));
        ChildRun run = ChildRun.runMain(tempDir, CodeCheckMain4Cxx.class, "-caller", "codecheck", "-outputpath",
                tempDir.resolve("out.json").toString(), "-filestocheck", source.toString());
        // The parser must refuse the missing option with exit code 1 and name it in the output.
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("Option -ruleset is missing in command line arguments"), run.output);
    }
}
