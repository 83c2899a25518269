package com.huawei.codebot.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * common utils
 *
 */
public class CommonUtil {
    private static final Logger logger = LoggerFactory.getLogger(CommonUtil.class);

    /**
     * This is applied with String.matches, so an alternative must match the whole lowercased name.
     * The .*x.* forms match any name containing x, for example "folder" matches (.*old.*).
     */
    private static final String REG_BLACKLIST = "(^lib$)|(^library$)|(.*doc.*)|(.*branch.*)|(^\\..*)|(.*webapp.*)" +
        "|(.*resources.*)|(.*config.*)|(.*tags.*)|(.*tag.*)|(.*third.*)|(.*3rd.*)|(.*org\\.eclipse.*)" +
        "|(.*example.*)|(.*open_src.*)|(.*sample.*)|(.*old.*)|(.*jdk.*)";

    private static final String PYTHON_INIT_FILENAME = "__init__.py";

    /**
     * copy package name
     */
    public static List<String> copyPackages(List<String> packages) {
        List<String> newPackages = new ArrayList<>();
        // Collections.copy needs the target to be at least as long as the source, so the list is
        // first padded with the same number of nulls. The copy is shallow.
        Collections.addAll(newPackages, new String[packages.size()]);
        Collections.copy(newPackages, packages);
        return newPackages;
    }

    /**
     * get file type by .
     */
    public static String getFileType(String filePath) {
        if (filePath == null) {
            return "";
        }
        // The last dot anywhere in the path counts, and the dot is kept: "src/Main.java" gives
        // ".java".
        int index = filePath.lastIndexOf(".");
        if (index < 0) {
            return "";
        }

        return filePath.substring(filePath.lastIndexOf("."));
    }

    /**
     * Is in Valid path
     *
     * @param pathName1 path name
     * @return true if the path matches the blacklist; false otherwise
     */
    public static boolean isInValidPath(String pathName1) {
        // pathName1 must not be null.
        String pathName = pathName1.toLowerCase(Locale.ROOT);
        return pathName.matches(REG_BLACKLIST);
    }

    /**
     * get file name by filePath
     *
     * @param filePath file path
     * @return file name if found; "" otherwise
     */
    public static String getFileName(String filePath) {
        File file = new File(filePath);
        // Returns "" for a path that does not exist. Only the last extension is dropped:
        // "a.tar.gz" gives "a.tar".
        if (file.exists()) {
            String fileName = file.getName();
            int index = fileName.lastIndexOf(".");
            if (index >= 0) {
                fileName = fileName.substring(0, index);
            }
            return fileName;
        } else {
            return "";
        }
    }

    /**
     * get the part of filePath after the project name
     *
     * @param projectName1 project file
     * @param filePath file path
     * @return file relative path if found; "" otherwise
     */
    public static String getFileRelativePath(String projectName1, String filePath) {
        if (filePath == null) {
            return "";
        }
        String projectName = projectName1;
        // Project name contains "/" and File.separator is "\\", replace "/" with "\\"
        if (projectName1.contains("/") && File.separator.equals("\\")) {
            // In the replacement string, "\\\\" is one escaped backslash, so each "/" becomes a
            // single backslash.
            projectName = projectName1.replaceAll("/", "\\\\");
        }
        // Uses the first occurrence of the project name. For example, "proj" in
        // "/home/proj/src/A.java" gives "/src/A.java".
        int index = filePath.indexOf(projectName);
        if (index < 0) {
            logger.error("project name should be found in the project path !");
            return "";
        } else {
            String root = filePath.substring(0, index);
            String projectPath = root + projectName;
            return filePath.substring(projectPath.length(), filePath.length());
        }
    }

    /**
     * Check whether more than one path in pathList starts with filePath.
     *
     * @param filePath String
     * @param pathList List<String>
     * @return true if more than one path starts with filePath
     */
    public static boolean isSamePath(String filePath, List<String> pathList) {
        // Stops at the second match. One match or none gives false.
        int i = 0;
        for (String path : pathList) {
            if (path.startsWith(filePath)) {
                i++;
                if (i > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * parse String to JSON
     *
     * @param sourceStr String
     * @return null if not in json format otherwise JSONObject
     */
    public static JSONObject stringToJson(String sourceStr) {
        // Only the leading "{" is checked. Text that starts with "{" but is not valid JSON makes
        // JSONObject throw.
        if (sourceStr == null || !sourceStr.startsWith("{")) {
            // Not in json format
            return null;
        }

        return new JSONObject(sourceStr);
    }

    /**
     * Gets python package name of a file major to hierarchical structure
     *
     * @param file the file to be checked
     * @return the package name
     */
    public static String getPackageModuleName(File file) {
        String folderName = file.getName();
        File parent = file.getParentFile();
        String moduleName;
        // Walks up while each parent holds __init__.py. The file's own name keeps its extension:
        // pkg/sub/mod.py, with both folders as packages, gives "pkg.sub.mod.py".
        if (parent != null && parent.isDirectory() && containInitFile(parent)) {
            moduleName = getPackageModuleName(parent) + "." + folderName;
        } else {
            moduleName = folderName;
        }

        return moduleName;
    }

    /**
     * Contain __init__.py under a directory or not
     *
     * @param file the directory to be checked
     * @return true if contain; otherwise, false
     */
    public static boolean containInitFile(File file) {
        if (file == null || !file.isDirectory()) {
            return false;
        }

        // Checks whether the directory contains __init__.py file
        File[] pyInitFiles = file.listFiles(new InitFileFilter());
        // listFiles returns null on an I/O error, which counts as no init file.
        return pyInitFiles != null && pyInitFiles.length > 0;
    }

    public static class InitFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Matching ignores case, so "__INIT__.PY" also matches.
            String filename = pathname.getName().toLowerCase(Locale.ROOT);
            return filename.equalsIgnoreCase(PYTHON_INIT_FILENAME);
        }
    }
}
