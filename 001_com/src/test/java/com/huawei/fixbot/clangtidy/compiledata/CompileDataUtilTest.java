/*
 * Converts a compile database whose build directory, source directory and project name all contain
 * spaces. It then looks the source file up by its real path and expects that file's compile
 * arguments. The conversion runs an outside script, so the test is skipped when python3 is
 * missing. The finally block clears the cached compile data and deletes the project's folder under
 * the compile-data base directory, so repeated runs leave nothing behind.
 */
package com.huawei.fixbot.clangtidy.compiledata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.huawei.fixbot.common.constant.EnvConstants;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project's compile database, converted by the cct stand-in and read back.
 */
class CompileDataUtilTest {
    @TempDir
    Path tempDir;

    @Test
    void compileDatabaseAndProjectNameWithSpacesAreRead() throws Exception {
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/python3")), "the cct stand-in needs python3");
        Path build = Files.createDirectories(tempDir.resolve("my build"));
        Path source = Files.writeString(Files.createDirectories(tempDir.resolve("my src")).resolve("a.c"), "int a;\n");
        // The file entry is relative to the build directory and climbs into "my src", so the
        // lookup only succeeds if it is resolved against the directory field.
        Path database = Files.writeString(build.resolve("compile_commands.json"), "[{\"directory\": \"" + build
                + "\", \"file\": \"../my src/a.c\", \"arguments\": [\"cc\", \"-DA=1\", \"-c\", \"../my src/a.c\"]}]");
        // Appending the temp directory's name makes the project name, and so its folder, unique to
        // each run.
        String projectName = "my project " + tempDir.getFileName();
        try {
            assertTrue(CompileDataUtil.updateCompileCommandsFile(database.toString(), projectName, CmdUtil.OS.LINUX));
            // The expected list keeps cc and -c but no longer holds the source file argument.
            assertEquals(List.of("cc", "-DA=1", "-c"),
                    CompileDataUtil.getCompileData(source.toRealPath().toString()).getArguments());
        } finally {
            CompileDataUtil.clear();
            FileUtil.deleteFolder(new File(EnvConstants.COMPILE_DATA_BASE_DIR, projectName));
        }
    }
}
