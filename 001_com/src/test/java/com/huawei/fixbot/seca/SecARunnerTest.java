/*
 * Builds the analyzer command for one file of a two-entry compile database and compares it with an
 * exact expected shell line. Only the entry whose file matches the checked URI contributes
 * arguments. That entry's own compiler and -o output are left out in favour of the report path set
 * on the task.
 */
package com.huawei.fixbot.seca;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.fixbot.bean.CheckTaskInfo;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analyzer command line built for one checked file.
 */
class SecARunnerTest {
    @TempDir
    Path tempDir;

    @Test
    void onlyTheCheckedFilesEntryIsPassedWithoutItsOwnOutput() throws Exception {
        // The two entries differ only in their define, file and output, so -DB=1 in the expected
        // line shows which entry was picked.
        Path database = Files.writeString(tempDir.resolve("compile_commands.json"), "["
                + "{\"directory\": \"" + tempDir + "\", \"file\": \"a.c\", \"arguments\": [\"cc\", \"-DA=1\", \"-c\", \"a.c\", \"-o\", \"a.o\"]},"
                + "{\"directory\": \"" + tempDir + "\", \"file\": \"b.c\", \"arguments\": [\"cc\", \"-DB=1\", \"-c\", \"b.c\", \"-o\", \"b.o\"]}]");
        CheckTaskInfo checkTaskInfo = new CheckTaskInfo();
        checkTaskInfo.setOs(CmdUtil.OS.LINUX);
        checkTaskInfo.setToolDir("/t");
        checkTaskInfo.setCheckers(List.of());
        checkTaskInfo.setOutputFilePath("/out/r.xml");
        checkTaskInfo.setCompileDatabaseFilePath(database.toString());
        checkTaskInfo.setCheckFileUri(tempDir.resolve("b.c").toUri().toString());
        // Every argument is single-quoted and followed by a space, core dumps are turned off with
        // ulimit, and the library path lists the tool dir's clang/lib before its lib.
        assertEquals("ulimit -S -c 0 && export LD_LIBRARY_PATH='/t/clang/lib':'/t/lib'&& '/t/clang/bin/clang-10' '-c' "
                + "'--analyze' '--analyzer-no-default-checks' '--analyzer-output' 'hwxml' '-o' '/out/r.xml' "
                + "'-Xanalyzer' '-analyzer-checker=HWModelParseChecker' '-DB=1' '-c' 'b.c' ",
                SecARunner.getCmd(checkTaskInfo));
    }
}
