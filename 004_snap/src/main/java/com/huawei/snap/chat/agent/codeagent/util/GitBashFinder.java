/*
 * Finds a Windows Git installation's bin directory for a project and checks that it works.
 * getGitPath first asks getGitBinPath, which starts from the IDE's configured git.exe and walks up
 * to a folder holding bin plus mingw32 or mingw64. Failing that, findGitBashDirectory probes fixed
 * install locations and then the first line of "where git". getBinPath turns a found cmd folder
 * into its sibling bin, and that fallback result is checked by running git.exe --version. The
 * public path methods return an empty string on failure, except findGitBashDirectory, which
 * returns null.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.huawei.snap.chat.util.PlatformUtils;
import com.intellij.openapi.project.Project;

import git4idea.config.GitExecutableManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitBashFinder {
    private static final Logger log = LoggerFactory.getLogger(GitBashFinder.class);
    /**
     * Candidate git.exe locations, checked in array order; the first that exists wins, so earlier
     * entries take priority over later ones.
     */
    private static final String[] GIT_PATHS = {
            "C:\\Program Files\\Git\\bin\\git.exe",
            "C:\\Program Files (x86)\\Git\\bin\\git.exe",
            "C:\\Program Files\\Git\\cmd\\git.exe",
            "C:\\Program Files (x86)\\Git\\cmd\\git.exe",
            "D:\\Program Files\\Git\\bin\\git.exe",
            "D:\\Program Files (x86)\\Git\\bin\\git.exe",
            "D:\\Program Files\\Git\\cmd\\git.exe",
            "D:\\Program Files (x86)\\Git\\cmd\\git.exe",
            System.getProperty("user.home") + "\\AppData\\Local\\Programs\\Git\\bin\\git.exe",
            System.getProperty("user.home") + "\\AppData\\Local\\Programs\\Git\\cmd\\git.exe"
    };

    /**
     * @return directory path (e.g., "C:\\Program Files\\Git\\bin") or null if not found
     */
    public static String findGitBashDirectory() {
        // Returns the parent folder (bin or cmd) of the first candidate that exists; PATH is
        // consulted only when none does.
        for (String path : GIT_PATHS) {
            File file = new File(path);
            if (file.exists()) {
                return file.getParent();
            }
        }

        try {
            // "where" prints one match per line and only the first is read. Its console output is
            // decoded as GBK.
            ProcessBuilder pb = new ProcessBuilder("where", "git");
            // With stderr merged, a not-found message would arrive as the first line; it is not an
            // existing file, so the method falls through to null.
            pb.redirectErrorStream(true);
            Process p = pb.start();

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "GBK"))) {
                String line = reader.readLine();
                if (line != null) {
                    File gitFile = new File(line.trim());
                    if (gitFile.exists()) {
                        return gitFile.getParent();
                    }
                }
            }
            // Only reached when no usable first line was found.
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            log.error("Get Git Path Error: {}", e.getMessage());
        }

        return null;
    }

    public static String getGitPath(Project project) {
        if (!PlatformUtils.isWindows()) {
            return "";
        }


        // The IDE-configured Git takes precedence and is returned without the --version check
        // below.
        String dir = getGitBinPath(project);
        if (!StringUtils.isEmpty(dir)) {
            return dir;
        }

        String gitDir = findGitBashDirectory();
        // For example, "C:\Program Files\Git\cmd" becomes "C:\Program Files\Git\bin"; a null
        // directory from the finder becomes an empty string.
        String binPath = getBinPath(gitDir);

        if (StringUtils.isEmpty(binPath)) {
            log.info("Git Bash installation not found");
            return "";
        }

        log.info("Bin path: {}", binPath);

        // Validate git commands exist
        try {
            // Runs git.exe from binPath with that directory as the working directory. Only the
            // exit code decides, and the merged output is never read.
            ProcessBuilder pb = new ProcessBuilder(new File(binPath, "git.exe").getPath(), "--version");
            pb.directory(new File(binPath));
            pb.redirectErrorStream(true);
            Process p = pb.start();

            int exitCode = p.waitFor();
            if (exitCode == 0) {
                log.info("Verification succeeded: Git commands are available.");
                return binPath;
            } else {
                log.info("Verification failed: Git command not available");
                return "";
            }
        } catch (Exception e) {
            log.error("Error during validation: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Normalizes a Git folder to its bin directory, comparing the last name case-insensitively. A
     * cmd folder maps to its sibling bin, whose existence is left to the later --version check. A
     * bin folder is returned as given, and any other folder name yields an empty string.
     */
    private static String getBinPath(String gitDir) {
        if (StringUtils.isBlank(gitDir)) {
            return "";
        }
        // Convert to Path
        Path original = Paths.get(gitDir);

        // Validate original path exists
        if (!Files.exists(original) || !Files.isDirectory(original)) {
            return "";
        }

        // Get the last directory name
        String lastDirName = original.getFileName().toString();

        // Build target path
        switch (lastDirName.toLowerCase(Locale.ROOT)) {
            case "cmd":
                // Navigate to parent and add bin
                Path gitParent = original.getParent();
                if (gitParent == null) {
                    return "";
                }
                Path binPath = gitParent.resolve("bin");
                return binPath.toString();
            case "bin":
                // If already 'bin', just return original path
                return gitDir;
            default:
                return "";
        }

    }

    /**
     * Asks the IDE's GitExecutableManager for the project's git executable. It then walks upward,
     * beginning with git.exe's own folder, to the first ancestor that holds a bin directory plus a
     * mingw32 or mingw64 entry. For example, for C:\Git\cmd\git.exe, C:\Git\cmd has no bin, but
     * C:\Git has bin and mingw64, so the result is C:\Git\bin. Any exception yields an empty
     * string.
     */
    public static String getGitBinPath(@NotNull Project project) {
        try {
            // Get the Git executable path from the project settings
            String gitExecutablePath = GitExecutableManager.getInstance().getExecutable(project).getExePath();
            if (StringUtils.isEmpty(gitExecutablePath)) {
                log.info("Failed to get gitExecutablePath!");
                return "";
            }
            File gitExeFile = new File(gitExecutablePath);

            // Traverse upwards the directory hierarchy from the git.exe location
            File currentDir = gitExeFile.getParentFile();
            if (Objects.isNull(currentDir)) {

                log.info("Failed to get git.exe!");
                return "";
            }
            File gitBinDir = null;

            // Search upwards for the Git BIN directory
            while (Objects.nonNull(currentDir)) {
                File binDir = new File(currentDir, "bin");
                File mingw32Dir = new File(currentDir, "mingw32");
                File mingw64Dir = new File(currentDir, "mingw64");

                // Once found, set it as Git BIN directory
                if (binDir.exists() && binDir.isDirectory() && (mingw32Dir.exists() || mingw64Dir.exists())) {
                    gitBinDir = binDir;
                    break;
                }

                // Move up the directory hierarchy
                currentDir = currentDir.getParentFile();
            }

            if (gitBinDir == null) {
                log.info("Failed to get gitRootDir!");
                return "";
            }
            // Canonicalizing resolves links and relative segments; its IOException is caught
            // below.
            return gitBinDir.getCanonicalPath();
        } catch (Exception e) {
            log.error("Failed to get git home path: {}", e.getMessage());
            return "";
        }
    }
}
