// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.GeneralCommandLine: a command line to run.
package com.intellij.execution.configurations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
    private String exePath;
    private final List<String> parameters = new ArrayList<>();
    private final Map<String, String> environment = new HashMap<>();
    private File workDirectory;

    public GeneralCommandLine() {
    }

    public GeneralCommandLine(String... command) {
        if (command.length > 0) {
            exePath = command[0];
            parameters.addAll(Arrays.asList(command).subList(1, command.length));
        }
    }

    public GeneralCommandLine withExePath(String exePath) {
        this.exePath = exePath;
        return this;
    }

    public GeneralCommandLine withParameters(String... parameters) {
        this.parameters.addAll(Arrays.asList(parameters));
        return this;
    }

    public GeneralCommandLine withParameters(List<String> parameters) {
        this.parameters.addAll(parameters);
        return this;
    }

    public GeneralCommandLine withEnvironment(Map<String, String> environment) {
        if (environment != null) {
            this.environment.putAll(environment);
        }
        return this;
    }

    /**
     * Throws IOException here, while the platform's createProcess throws ExecutionException and
     * checks the exe path and work directory before starting.
     */
    public Process createProcess() throws IOException {
        List<String> command = new ArrayList<>();
        command.add(exePath);
        command.addAll(parameters);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(environment);
        if (workDirectory != null) {
            builder.directory(workDirectory);
        }
        return builder.start();
    }
}
