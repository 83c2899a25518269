package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the build tools of a Java module: Maven ("mvn", offline, in the module folder) when the
 * module has a pom.xml, else javac over the module's source folders with the jars of the running
 * class path.
 */
public final class BuildRunner {
    private static final long TIMEOUT_MINUTES = 10;

    private BuildRunner() {
    }

    /**
     * The folder of the module (holding "src"), or null.
     */
    public static File moduleRoot(PsiFile psiFile) {
        return PreProcessUtil.moduleRoot(psiFile);
    }

    public static boolean isMavenModule(File root) {
        return root != null && new File(root, "pom.xml").isFile();
    }

    /**
     * Runs Maven with the arguments in the module folder; returns its output (stdout and stderr).
     */
    public static String runMaven(File root, List<String> arguments) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("ut.maven.command", "mvn"));
        command.add("-B");
        command.add("-o");
        command.addAll(arguments);
        return run(root, command);
    }

    /**
     * Compiles the file with javac against the module's "src/main/java" and "src/test/java"
     * folders into a temporary folder; returns javac's output.
     */
    public static String runJavac(File root, File file) {
        try {
            Path out = Files.createTempDirectory("ut-javac");
            String sourcePath = Stream.of("src/main/java", "src/test/java")
                    .map(dir -> new File(root, dir)).filter(File::isDirectory).map(File::getPath)
                    .collect(Collectors.joining(File.pathSeparator));
            String classPath = Stream.of(System.getProperty("java.class.path", "").split(File.pathSeparator))
                    .filter(entry -> entry.endsWith(".jar")).collect(Collectors.joining(File.pathSeparator));
            List<String> command = new ArrayList<>(List.of("javac", "-nowarn", "-encoding", "UTF-8", "-d", out.toString()));
            if (!sourcePath.isEmpty()) {
                command.addAll(List.of("-sourcepath", sourcePath));
            }
            if (!classPath.isEmpty()) {
                command.addAll(List.of("-cp", classPath));
            }
            command.add(file.getPath());
            String output = run(root, command);
            deleteTree(out);
            return output;
        } catch (IOException e) {
            return "error: " + e.getMessage();
        }
    }

    private static void deleteTree(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            LogUtil.error("delete {} failed: {}", dir, e.getMessage());
        }
    }

    private static String run(File dir, List<String> command) {
        LogUtil.info("run {} in {}", command, dir);
        try {
            Path log = Files.createTempFile("ut-build", ".log");
            Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                    .redirectOutput(log.toFile()).start();
            if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                process.destroyForcibly();
            }
            String output = Files.readString(log, StandardCharsets.UTF_8);
            Files.deleteIfExists(log);
            return output;
        } catch (IOException e) {
            LogUtil.error("run {} failed: {}", command, e.getMessage());
            return "error: " + e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "error: interrupted";
        }
    }
}
