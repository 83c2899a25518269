/*
 * Runs shell commands through the Linux path of the command helper to check that a command writing
 * far more to stderr than a pipe buffers still finishes, and that the helper still returns plain
 * output afterwards.
 */
package com.huawei.fixbot.common.utils.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Commands run through the shell.
 */
class CmdUtilTest {
    @Test
    void commandWithMuchStderrOutputEnds() {
        // 200 000 bytes of warnings on stderr, more than a pipe holds, before stdout is closed
        String cmd = "i=0; while [ $i -lt 2000 ]; do echo 'warning: line of a long analyzer report "
                + "....................................................................' >&2; i=$((i+1)); done; echo done";
        // The preemptive timeout fails the test instead of letting it hang if the run never ends.
        // This run is expected to give an empty Optional even though it prints done, while the
        // later plain echo must return its output.
        Optional<String> result = assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> CmdUtil.excute(CmdUtil.OS.LINUX, cmd));
        assertEquals(Optional.empty(), result);
        assertEquals(Optional.of("done"), assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> CmdUtil.excute(CmdUtil.OS.LINUX, "echo done")));
    }
}
