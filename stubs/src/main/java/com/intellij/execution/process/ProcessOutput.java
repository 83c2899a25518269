// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessOutput: what a finished process printed.
package com.intellij.execution.process;

public class ProcessOutput {
    private final String stdout;
    private final String stderr;
    private final int exitCode;
    /**
     * This flag has no getter here, though the platform's ProcessOutput offers isTimeout.
     */
    private final boolean timeout;

    public ProcessOutput(String stdout, String stderr, int exitCode, boolean timeout) {
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitCode = exitCode;
        this.timeout = timeout;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    public int getExitCode() {
        return exitCode;
    }
}
