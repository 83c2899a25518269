// Stand-in for the IntelliJ Platform's com.intellij.execution.util.ExecUtil: runs a command line and collects its output.
package com.intellij.execution.util;

import com.intellij.execution.ExecutionException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;

public final class ExecUtil {
    private ExecUtil() {
    }

    public static ProcessOutput execAndGetOutput(GeneralCommandLine commandLine, int timeoutMillis)
        throws com.intellij.execution.ExecutionException {
        Process process;
        try {
            process = commandLine.createProcess();
        } catch (IOException e) {
            throw new com.intellij.execution.ExecutionException(e);
        }
        CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> read(process.getInputStream()));
        CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
        boolean timeout = false;
        try {
            if (timeoutMillis > 0 && !process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                timeout = true;
            } else if (timeoutMillis <= 0) {
                process.waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            timeout = true;
        }
        return new ProcessOutput(out.join(), err.join(), timeout ? -1 : process.exitValue(), timeout);
    }

    private static String read(InputStream in) {
        try (InputStream stream = in) {
            // Output is always decoded as UTF-8 here, while the platform decodes it with the
            // command line's charset.
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
