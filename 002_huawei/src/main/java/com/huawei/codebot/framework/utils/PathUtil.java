package com.huawei.codebot.framework.utils;

import com.google.common.collect.Lists;
import com.huawei.codebot.utils.StringUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathUtil {
    private static final Logger logger = LoggerFactory.getLogger(PathUtil.class);

    /**
     * pretreat repo path param, remove the '/' character if it is at the end of repoPath
     *
     * @param repoPath the root location of project to be analyzed
     * @return the real formatted string path.
     */
    public static String pretreatRepoPath(String repoPath) {
        if (repoPath == null) {
            return repoPath;
        }

        // Every trailing separator is stripped, mixed kinds included: "C:\repo\//" becomes
        // "C:\repo". A path made only of separators, such as "/", becomes "".
        while (repoPath.endsWith("\\") || repoPath.endsWith("/")) {
            repoPath = repoPath.substring(0, repoPath.length() - 1);
        }
        return repoPath;
    }

    /**
     * getTargetFilePath
     *
     * @param sourceFile the original file path
     * @param sourceBase the original base path
     * @param targetBase the target base path
     * @return the string of the final file path
     */
    public static String getTargetFilePath(String sourceFile, String sourceBase, String targetBase) {
        Path sourceFilePath = Paths.get(sourceFile);
        Path sourceBasePath = Paths.get(sourceBase);
        Path targetBasePath = Paths.get(targetBase);

        // relativize needs both paths to be absolute or both relative, else it throws
        // IllegalArgumentException. Example: file /a/src/x/Y.java, base /a/src and target /b give
        // /b/x/Y.java. A file outside the base yields ".." segments.
        Path sourceRelativePath = sourceBasePath.relativize(sourceFilePath);
        Path targetFilePath = Paths.get(targetBasePath.toString(), sourceRelativePath.toString());

        return targetFilePath.toString();
    }

    /**
     * This function returns the absolute paths of inputs.
     * The input relativePath should be relative to the rootPath.
     *
     * @param rootPath the root path.
     * @param relativePath is relative to the rootPath.
     * @return list of absolute filePaths.
     */
    public static List<String> getAbsolutePaths(String rootPath, List<String> relativePath) {
        List<String> resultPaths = Lists.newArrayList();
        if (relativePath == null || relativePath.isEmpty()) {
            return resultPaths;
        }

        // Empty entries and entries that fail to parse are skipped, so the result can be shorter
        // than the input. Each kept path is normalized, so "a/../b" under root gives root/b.
        relativePath.stream().forEach(path -> {
            try {
                if (path.isEmpty()) {
                    return;
                }
                Path absolutePath = Paths.get(rootPath, path);
                resultPaths.add(absolutePath.normalize().toString());
            } catch (InvalidPathException e) {
                logger.error("path parameter '" + path + "' should be a relative path form the repo path", e);
            }
        });

        return resultPaths;
    }

    /**
     * initFormatBinaryPath, the binary may differ in different operation systems
     */
    public static Path initFormatBinaryPath(String customizedFixBotBaseDir, String formatTool) {
        String formatBinaryDir = PathUtil.initFormatBinaryPath(customizedFixBotBaseDir).toString();
        // Windows is detected by "win" in the lower-cased os.name and gets ".exe" appended. Other
        // systems get the bare name, with permissions set to rwxr-xr-x.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return Paths.get(formatBinaryDir, formatTool + ".exe");
        } else {
            Path formatBinaryPath = Paths.get(formatBinaryDir, formatTool);
            changePermissions(formatBinaryPath);
            return formatBinaryPath;
        }
    }

    /**
     * get the format binaries directory by the user.
     */
    public static Path initFormatBinaryPath(String customizedFixBotBaseDir) {
        // Without a custom base directory this is ~/.fixbot/bin.
        return Paths.get(getUserFixBotBaseDirectory(customizedFixBotBaseDir), "bin");
    }

    /**
     * Init the format binary path for checkStyle.
     */
    public static Path initFormatBinaryPath4CheckStyle(String customizedFixBotBaseDir) {
        String formatBinaryDir = PathUtil.initFormatBinaryPath(customizedFixBotBaseDir).toString();
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        Path formatBinaryPath;
        if (os.indexOf("win") >= 0) {
            String formatTool = "AStyle.exe";
            formatBinaryPath = Paths.get(formatBinaryDir, formatTool);
        } else {
            String formatTool = "astyle";
            formatBinaryPath = Paths.get(formatBinaryDir, formatTool);
            changePermissions(formatBinaryPath);
        }
        return formatBinaryPath;
    }

    public static String getUserFixBotBaseDirectory(String customizedFixBotBaseDir) {
        String fixbotBaseDir;
        // Only null falls back to the home directory; any other value is used as given.
        if (customizedFixBotBaseDir != null) {
            fixbotBaseDir = customizedFixBotBaseDir;
        } else {
            fixbotBaseDir = Paths.get(System.getProperty("user.home"), ".fixbot").toString();
        }
        return fixbotBaseDir;
    }

    private static void changePermissions(Path filePath) {
        Set<PosixFilePermission> perms = new HashSet<>();

        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);

        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.GROUP_EXECUTE);

        perms.add(PosixFilePermission.OTHERS_READ);
        perms.add(PosixFilePermission.OTHERS_EXECUTE);
        try {
            // The binary must already exist. A failure is only logged, and the path is still
            // returned by the callers.
            Files.setPosixFilePermissions(filePath, perms);
        } catch (IOException e) {
            logger.error("changePermissions failed.", e);
        }
    }

    /**
     * add quota(") to the path.
     * @param pathOrginal the path for add quota.
     * @return the real path with quota.
     */
    public static String addQuota(String pathOrginal) {
        if (StringUtil.isEmpty(pathOrginal)) {
            return "";
        }
        String path = pathOrginal.trim();
        // The path is trimmed first. A value already wrapped in quotes is returned unchanged; "a
        // b" becomes "\"a b\"".
        if (path.startsWith("\"") && path.endsWith("\"")) {
            return path;
        }
        return "\"" + path + "\"";
    }
}
